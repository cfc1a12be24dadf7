/*
 * Stores DID key material through a RocksDB-backed key-value facility in four column families:
 * public keys and private keys under "shortDid#keyId", a JSON list of key ids per DID, and JSON
 * records of derived public keys under "shortDid|masterKeyId|purpose|derivedKeyId". Pair-level
 * methods combine the single-key put, get and delete calls, and keep the per-DID id list in step
 * through addKeyToDid and removeKeyFromDid, which read, change and rewrite the whole list.
 * Derived-key records are string maps serialized with one shared Jackson mapper. The listing
 * methods seek an iterator to a key prefix and stop at the first key that lacks it. The
 * constructor picks a read-only or a writable facility once, and all storage access goes through
 * it.
 */
package top.oblabex.core.storage;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksIterator;

import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.model.DidKeyPair;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_KEY_TO_PUBLIC;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_KEY_TO_PRIVATE;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_DID_TO_KEYS;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_DERIVED_KEYS;

@Slf4j
@SuppressWarnings("unused")
public class RdbDidKeyMappingStorage {
    /**
     * Joins shortDid and keyId in the public and private column families, so DID "abc" with key id
     * "k1" is stored under "abc#k1"; listKeysForDid scans by the same "abc#" prefix.
     */
    private static final String KEY_SEPARATOR = "#";
    /**
     * Joins the four parts of a derived-key entry, e.g. "abc|m1|p|d1"; buildDerivedKey and the
     * prefix in loadAllDerivedPublicKeys must use the same layout or the scan finds nothing.
     */
    private static final String DERIVED_KEY_SEPARATOR = "|";
    /**
     * Shared by every JSON read and write here; INDENT_OUTPUT is disabled so stored lists and
     * records are compact single-line JSON.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.INDENT_OUTPUT);

    private final RdbKeyValueFacility keyValueFacility;

    /**
     * A null mode falls through to the writable instance; only a mode reporting isReadOnly gets
     * the read instance.
     */
    public RdbDidKeyMappingStorage(DidRocksDBMode rocksDBMode) {
        if (rocksDBMode != null && rocksDBMode.isReadOnly()){
            keyValueFacility = RdbKeyValueFacility.getReadInstance();
        }else{
            keyValueFacility = RdbKeyValueFacility.getInstance();
        }
    }

    /**
     * Writes only the public half; the DID's key id list is not touched, so callers that want the
     * id listed use putKeyPair.
     */
    public void putPublicKey(String shortDid, String keyId, String publicKey) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        keyValueFacility.put(CF_KEY_TO_PUBLIC, key, publicKey);
        log.debug("Stored public key for key: {}", key);
    }

    /**
     * A null result is what getKeyPair, hasKeyPair and the debug helpers treat as "no key stored".
     */
    public String getPublicKey(String shortDid, String keyId) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        return keyValueFacility.get(CF_KEY_TO_PUBLIC, key);
    }

    /**
     * The facility's result is passed through; deleteKeyPair combines it with the private-side
     * result.
     */
    public boolean deletePublicKey(String shortDid, String keyId) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        return keyValueFacility.delete(CF_KEY_TO_PUBLIC, key);
    }

    /**
     * Uses the same "shortDid#keyId" string as the public side, so one key id addresses both
     * halves in their separate column families.
     */
    public void putPrivateKey(String shortDid, String keyId, String privateKey) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        keyValueFacility.put(CF_KEY_TO_PRIVATE, key, privateKey);
        log.debug("Stored private key for key: {}", key);
    }

    public String getPrivateKey(String shortDid, String keyId) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        return keyValueFacility.get(CF_KEY_TO_PRIVATE, key);
    }

    public boolean deletePrivateKey(String shortDid, String keyId) {
        String key = shortDid + KEY_SEPARATOR + keyId;
        return keyValueFacility.delete(CF_KEY_TO_PRIVATE, key);
    }

    /**
     * Stores both halves of a key pair and registers the key id under the DID.
     */
    public void putKeyPair(String shortDid, String keyId, String publicKey, String privateKey) {
        // Both halves are written before the id is registered, so if addKeyToDid throws on an
        // unreadable list the halves remain stored while the id is not listed.
        putPublicKey(shortDid, keyId, publicKey);
        putPrivateKey(shortDid, keyId, privateKey);
        addKeyToDid(shortDid, keyId);

        log.info("Stored key pair for DID: {}, keyId: {}", shortDid, keyId);
    }

    /**
     * A pair is returned when at least one half exists; the missing half is null in the result,
     * and null is returned only when both are absent.
     */
    public DidKeyPair getKeyPair(String shortDid, String keyId) {
        String publicKey = getPublicKey(shortDid, keyId);
        String privateKey = getPrivateKey(shortDid, keyId);

        if (publicKey == null && privateKey == null) {
            log.debug("Key pair not found for DID: {}, keyId: {}", shortDid, keyId);
            return null;
        }

        log.debug("Retrieved key pair for DID: {}, keyId: {}", shortDid, keyId);
        return DidKeyPair.builder()
                .shortDid(shortDid)
                .keyId(keyId)
                .mbMcPublicKey(publicKey)
                .mbPrivateKey(privateKey)
                .build();
    }

    /**
     * Only the public half is checked, so an entry holding just a private key reports false here
     * although getKeyPair would return it.
     */
    public boolean hasKeyPair(String shortDid, String keyId) {
        return getPublicKey(shortDid, keyId) != null;
    }

    /**
     * Both deletes always run because they are separate statements, and the id is removed from the
     * list even when neither half existed; the result is true if either half was deleted.
     */
    public boolean deleteKeyPair(String shortDid, String keyId) {
        boolean deletedPublic = deletePublicKey(shortDid, keyId);
        boolean deletedPrivate = deletePrivateKey(shortDid, keyId);

        removeKeyFromDid(shortDid, keyId);

        if (deletedPublic || deletedPrivate) {
            log.info("Deleted key pair for DID: {}, keyId: {}", shortDid, keyId);
            return true;
        }
        return false;
    }

    /**
     * Re-putting an existing pair overwrites its halves but leaves the list as it is, because an
     * id already present is not appended again.
     */
    private void addKeyToDid(String shortDid, String keyId) {
        List<String> keyIds = getKeyIdsForDid(shortDid);
        // An empty list while one is stored means it could not be read. Writing the new id alone
        // would drop the DID's other key ids, so the put fails instead.
        if (keyIds.isEmpty() && keyValueFacility.get(CF_DID_TO_KEYS, shortDid) != null) {
            throw new IllegalStateException("Unreadable key id list of the DID: " + shortDid);
        }
        if (!keyIds.contains(keyId)) {
            keyIds.add(keyId);
            saveKeyIdsForDid(shortDid, keyIds);
            log.debug("Added keyId[{}] for the DID[{}], total keys[{}].", keyId, shortDid, keyIds.size());
        } else {
            log.debug("KeyId[{}] already exists for the DID[{}].", keyId, shortDid);
        }
    }

    /**
     * When the id is not in the list nothing is written; when it was the last one the entry is
     * deleted instead of storing an empty array.
     */
    private void removeKeyFromDid(String shortDid, String keyId) {
        List<String> keyIds = getKeyIdsForDid(shortDid);
        boolean removed = keyIds.remove(keyId);

        if (removed) {
            if (keyIds.isEmpty()) {
                // No keys left: drop the whole mapping entry for the DID
                keyValueFacility.delete(CF_DID_TO_KEYS, shortDid);
                log.debug("Removed last keyId[{}] from the DID[{}].", keyId, shortDid);
            } else {
                saveKeyIdsForDid(shortDid, keyIds);
                log.debug("Removed keyId[{}] from the DID[{}], remaining keys[{}].", keyId, shortDid, keyIds.size());
            }
        }
    }

    /**
     * Returns a new mutable list on each call, empty when the entry is missing, blank or
     * unparsable, so callers may add and remove freely.
     */
    public List<String> getKeyIdsForDid(String shortDid) {
        String keysJson = keyValueFacility.get(CF_DID_TO_KEYS, shortDid);
        if (keysJson == null || keysJson.trim().isEmpty()) {
            return new ArrayList<>();
        }
        return parseKeyIdsFromJson(keysJson);
    }

    /**
     * The loop walks a list read once at the start; removeKeyFromDid re-reads and rewrites the
     * stored list, so cleanup inside the loop does not disturb the iteration.
     */
    public List<DidKeyPair> getAllKeyPairsForDid(String shortDid) {
        List<String> keyIds = getKeyIdsForDid(shortDid);
        List<DidKeyPair> keyPairs = new ArrayList<>();

        for (String keyId : keyIds) {
            DidKeyPair keyPair = getKeyPair(shortDid, keyId);
            if (keyPair != null) {
                keyPairs.add(keyPair);
            } else {
                // Inconsistent data: drop the key id that has no stored key pair
                log.warn("Key pair for the DID[{}], keyId[{}] not found, cleaning up orphaned keyId.", shortDid, keyId);
                removeKeyFromDid(shortDid, keyId);
            }
        }

        return keyPairs;
    }

    /**
     * The count covers only ids for which deleteKeyPair removed at least one half; halves stored
     * under ids missing from the list are left in place.
     */
    public int deleteAllKeysForDid(String shortDid) {
        List<String> keyIds = getKeyIdsForDid(shortDid);
        int deletedCount = 0;

        for (String keyId : keyIds) {
            if (deleteKeyPair(shortDid, keyId)) {
                deletedCount++;
            }
        }

        // Removes the list entry outright, including one that could not be parsed and so yielded
        // no ids above.
        keyValueFacility.delete(CF_DID_TO_KEYS, shortDid);
        log.info("Deleted {} keys for the DID[{}].", deletedCount, shortDid);

        return deletedCount;
    }

    /**
     * Each call replaces the whole record, so a re-save resets "enabled" to "true" and "createdAt"
     * to the current epoch milliseconds.
     */
    public void saveDerivedPublicKey(String shortDid, String masterKeyId,
                                     CryptographyPurpose purpose, String derivedKeyId,
                                     String publicKey, String derivationPath) {
        String key = buildDerivedKey(shortDid, masterKeyId,purpose, derivedKeyId);
        try {
            Map<String, String> derivedInfo = new LinkedHashMap<>();
            derivedInfo.put("publicKey", publicKey);
            derivedInfo.put("derivationPath", derivationPath);
            derivedInfo.put("createdAt", String.valueOf(System.currentTimeMillis()));
            derivedInfo.put("enabled", "true");

            String json = OBJECT_MAPPER.writeValueAsString(derivedInfo);
            keyValueFacility.put(CF_DERIVED_KEYS, key, json);
            log.debug("Saved derived public key for the key[{}].", key);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize derived public key: {}", key, e);
            // Serialization failure is raised unchecked here, whereas loading and enabling only
            // log and return.
            throw new RuntimeException("Failed to save derived public key", e);
        }
    }

    /**
     * Returns null both when no entry exists and when its JSON cannot be parsed, so callers cannot
     * tell the two apart.
     */
    public Map<String, String> loadDerivedPublicKey(String shortDid, String masterKeyId,
                                                    CryptographyPurpose purpose, String derivedKeyId) {
        String key = buildDerivedKey(shortDid, masterKeyId, purpose, derivedKeyId);
        String json = keyValueFacility.get(CF_DERIVED_KEYS, key);
        if (json == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, String>>() {});
        } catch (JsonProcessingException e) {
            log.error("Failed to deserialize derived public key: {}", key, e);
            return null;
        }
    }

    /**
     * The result is keyed by purpose only; derived key ids are dropped, and when several entries
     * share a purpose the one met later in key order replaces the earlier one.
     */
    public Map<CryptographyPurpose, Map<String, String>> loadAllDerivedPublicKeys(String shortDid, String masterKeyId) {
        Map<CryptographyPurpose, Map<String, String>> result = new LinkedHashMap<>();
        String prefix = shortDid + DERIVED_KEY_SEPARATOR + masterKeyId + DERIVED_KEY_SEPARATOR;

        // Prefix scan over the derived key column family
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        try (RocksIterator iterator = keyValueFacility.newIterator(CF_DERIVED_KEYS)) {
            // Seek lands on the first key at or after the prefix in byte order; keys sharing the
            // prefix are contiguous, so the loop can stop at the first key without it.
            iterator.seek(prefixBytes);

            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);

                if (!key.startsWith(prefix)) {
                    break;
                }

                String json = new String(iterator.value(), StandardCharsets.UTF_8);
                try {
                    Map<String, String> derivedInfo = OBJECT_MAPPER.readValue(json, new TypeReference<Map<String, String>>() {});
                    // Key layout: shortDid|masterKeyId|purpose|derivedKeyId
                    String rest = key.substring(prefix.length());
                    // With prefix "abc|m1|" and key "abc|m1|p|d1", rest is "p|d1" and the purpose
                    // string becomes "p"; with no further separator the whole rest is used.
                    int purposeEnd = rest.indexOf(DERIVED_KEY_SEPARATOR);
                    String purposeStr = purposeEnd >= 0 ? rest.substring(0, purposeEnd) : rest;
                    Optional<CryptographyPurpose> purpose = Arrays.stream(CryptographyPurpose.values())
                            .filter(p -> p.getValue().equals(purposeStr))
                            .findFirst();
                    // A purpose string matching no enum value is skipped without logging.
                    purpose.ifPresent(p -> result.put(p, derivedInfo));
                } catch (JsonProcessingException e) {
                    // An unparsable record is logged and skipped; iteration goes on because next()
                    // runs after the catch.
                    log.error("Failed to deserialize derived public key: {}", key, e);
                }

                // Every path except the break must reach this call, or the loop would stay on the
                // same entry.
                iterator.next();
            }
        }

        return result;
    }

    public boolean deleteDerivedPublicKey(String shortDid, String masterKeyId,
                                          CryptographyPurpose purpose, String derivedKeyId) {
        String key = buildDerivedKey(shortDid, masterKeyId, purpose, derivedKeyId);
        return keyValueFacility.delete(CF_DERIVED_KEYS, key);
    }

    /**
     * Nothing happens when the record is missing or unparsable; other fields, including createdAt,
     * are kept, and a serialization failure is only logged.
     */
    public void updateDerivedKeyEnabled(String shortDid, String masterKeyId,
                                        CryptographyPurpose purpose, String derivedKeyId,
                                        boolean enabled) {
        Map<String, String> derivedInfo = loadDerivedPublicKey(shortDid, masterKeyId, purpose, derivedKeyId);
        if (derivedInfo != null) {
            derivedInfo.put("enabled", String.valueOf(enabled));
            String key = buildDerivedKey(shortDid, masterKeyId, purpose, derivedKeyId);
            try {
                String json = OBJECT_MAPPER.writeValueAsString(derivedInfo);
                keyValueFacility.put(CF_DERIVED_KEYS, key, json);
                log.debug("Updated derived key[{}] enabled status[{}].", purpose, enabled);
            } catch (JsonProcessingException e) {
                log.error("Failed to update derived key status: {}", key, e);
            }
        }
    }

    /**
     * These counts are the facility's approximate figures; the DID mapping count is the number of
     * DIDs with a list, not the number of keys.
     */
    public long getTotalPublicKeys() {
        return keyValueFacility.getApproximateCount(CF_KEY_TO_PUBLIC);
    }

    public long getTotalPrivateKeys() {
        return keyValueFacility.getApproximateCount(CF_KEY_TO_PRIVATE);
    }

    public long getTotalDidKeyMappings() {
        return keyValueFacility.getApproximateCount(CF_DID_TO_KEYS);
    }

    public long getTotalDerivedPublicKeys() {
        return keyValueFacility.getApproximateCount(CF_DERIVED_KEYS);
    }

    /**
     * Debug helper: logs which key ids of a DID have stored public and private keys.
     */
    public void debugPrintKeys(String shortDid) {
        // Goes through getKeyIdsForDid, so an unreadable list is logged as an empty one.
        List<String> keyIds = getKeyIdsForDid(shortDid);
        log.info("=== Debug keys for DID: {} ===", shortDid);
        log.info("Key IDs in DID_TO_KEYS: {}", keyIds);

        for (String keyId : keyIds) {
            String publicKey = getPublicKey(shortDid, keyId);
            String privateKey = getPrivateKey(shortDid, keyId);
            log.info("  keyId: {} - public: {}, private: {}",
                    keyId,
                    publicKey != null ? "exists" : "null",
                    privateKey != null ? "exists" : "null");
        }

        // Looks up a fixed key id in the public column family regardless of the DID's list and
        // logs the stored value, or null.
        String directKey = shortDid + KEY_SEPARATOR + "KasKeyId";
        String directValue = keyValueFacility.get(CF_KEY_TO_PUBLIC, directKey);
        log.info("Direct query for KasKeyId: {}", directValue);
    }

    /**
     * Must produce exactly the layout that loadAllDerivedPublicKeys parses back; a null purpose
     * fails on getValue().
     */
    private String buildDerivedKey(String shortDid, String masterKeyId,
                                   CryptographyPurpose purpose, String derivedKeyId) {
        return shortDid + DERIVED_KEY_SEPARATOR + masterKeyId + DERIVED_KEY_SEPARATOR
                + purpose.getValue() + DERIVED_KEY_SEPARATOR + derivedKeyId;
    }

    private List<String> parseKeyIdsFromJson(String json) {
        try {
            if (json == null || json.trim().isEmpty()) {
                return new ArrayList<>();
            }
            // The stored form is a JSON array of strings, e.g. ["k1","k2"].
            return OBJECT_MAPPER.readValue(json, new TypeReference<List<String>>() {});
        } catch (JsonProcessingException e) {
            // A corrupt entry reads as "no keys". addKeyToDid then fails rather than overwrite it
            // with a list holding only the new id.
            log.error("Failed to parse key IDs from JSON: {}", json, e);
            return new ArrayList<>();
        }
    }

    /**
     * On serialization failure the error is only logged and the stored list keeps its previous
     * value.
     */
    private void saveKeyIdsForDid(String shortDid, List<String> keyIds) {
        try {
            String json = OBJECT_MAPPER.writeValueAsString(keyIds);
            keyValueFacility.put(CF_DID_TO_KEYS, shortDid, json);
            log.debug("Saved key IDs for DID[{}]: {}", shortDid, json);
        } catch (JsonProcessingException e) {
            log.error("Failed to serialize key IDs for DID: {}", shortDid, e);
        }
    }

    /**
     * Debug helper: checks whether a public or private key is stored for the key id.
     */
    public boolean checkKeyExists(String shortDid, String keyId) {
        // Reads both column families directly and returns true when either half exists, unlike
        // hasKeyPair, which checks only the public one.
        String key = shortDid + KEY_SEPARATOR + keyId;
        String publicKey = keyValueFacility.get(CF_KEY_TO_PUBLIC, key);
        String privateKey = keyValueFacility.get(CF_KEY_TO_PRIVATE, key);

        log.info("Check key: {}", key);
        log.info("  publicKey exists: {}", publicKey != null);
        log.info("  privateKey exists: {}", privateKey != null);

        return publicKey != null || privateKey != null;
    }

    /**
     * Debug helper: logs all stored public keys of a DID.
     */
    public void listKeysForDid(String shortDid) {
        // For DID "abc" the prefix is "abc#", matching every public key stored for that DID under
        // the putPublicKey layout.
        String prefix = shortDid + KEY_SEPARATOR;
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);

        log.info("=== Listing keys for DID: {} ===", shortDid);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_KEY_TO_PUBLIC)) {
            iterator.seek(prefixBytes);
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                log.info("  key: {}, value: {}", key, value);
                iterator.next();
            }
        }

        log.info("=== End of keys ===");
    }
}
