package top.oblabex.core.storage;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

/**
 * A unified mapping storage built on RocksDB that manages a one-DID to multiple-RID relationship.
 */
@Slf4j
public class RdbRidDidMappingStorage {

    /**
     * All keys and values in these column families are UTF-8 strings. Keys are the raw RID, or the
     * raw DID for did_to_rids.
     */
    private static final String CF_RID_TO_DID = "rid_to_did";      // RID -> DID mapping
    private static final String CF_DID_TO_RIDS = "did_to_rids";     // DID -> RID list mapping (JSON array)
    private static final String CF_RID_METADATA = "rid_metadata";   // RID metadata (status, created_at, etc.)

    private static final String KEY_SEPARATOR = "|";

    /**
     * Only active is tested anywhere, by isRidActive and getAllActiveRids. Statuses are stored as
     * plain strings.
     */
    public static final String RID_STATUS_ACTIVE = "active";
    public static final String RID_STATUS_REVOKED = "revoked";
    public static final String RID_STATUS_SUSPENDED = "suspended";
    public static final String RID_STATUS_PENDING = "pending";

    private RdbKeyValueFacility keyValueFacility;

    /**
     * Construct with the given RocksDB mode. Uses the writable instance unless the mode is read-only.
     */
    public RdbRidDidMappingStorage(DidRocksDBMode rocksDBMode) {
        // A null mode falls back to the writable instance.
        if (rocksDBMode != null && rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        }
    }

    /**
     * add a relationship of RID to DID
     *
     * @param rid RID
     * @param shortdid DID
     * @param status RID status
     */
    public void putMapping(String rid, String shortdid, String status) {
        if (rid == null || rid.trim().isEmpty()) {
            throw new IllegalArgumentException("RID cannot be null or empty");
        }
        if (shortdid == null || shortdid.trim().isEmpty()) {
            throw new IllegalArgumentException("DID cannot be null or empty");
        }

        // 1. store RID -> DID mapping, taking the RID off the list of a DID it was mapped to before
        String formerDid = getDidByRid(rid);
        if (formerDid != null && !formerDid.equals(shortdid)) {
            removeRidFromDid(formerDid, rid);
        }
        keyValueFacility.put(CF_RID_TO_DID, rid, shortdid);

        // 2. store RID metadata
        RidMetadata metadata = RidMetadata.builder()
                .rid(rid)
                .did(shortdid)
                .status(status != null ? status : RID_STATUS_ACTIVE)
                .createdAt(Instant.now().toString())
                .updatedAt(Instant.now().toString())
                .build();
        // A null status is stored as active. createdAt and updatedAt come from two Instant.now()
        // calls and may differ slightly.
        keyValueFacility.put(CF_RID_METADATA, rid, metadata.toJson());

        // 3. append RID to the DID RID list
        addRidToDid(shortdid, rid);

        log.debug("Put the mapping between RID[{}] and DID[{}] into the RocksDB.", rid, shortdid);
    }

    /**
     * add a relationship of RID to DID
     *
     * @param rid RID
     * @param shortdid DID
     */
    public void putMapping(String rid, String shortdid) {
        putMapping(rid, shortdid, RID_STATUS_ACTIVE);
    }

    /**
     * lookup a DID based on a RID
     *
     * @param rid RID
     * @return the associated DID (null if absent)
     */
    public String getDidByRid(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            return null;
        }
        return keyValueFacility.get(CF_RID_TO_DID, rid);
    }

    /**
     * read linked metadata for a RID (status/timestamps/etc.)
     *
     * @param rid RID
     * @return parsed RidMetadata (may be null)
     */
    public RidMetadata getRidMetadata(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            return null;
        }
        String json = keyValueFacility.get(CF_RID_METADATA, rid);
        if (json == null) {
            return null;
        }
        return RidMetadata.fromJson(json);
    }

    /**
     * return all associated RIDs (ordered list)
     *
     * @param shortdid DID
     * @return ordered list of RIDs
     */
    public List<String> getRidsByDid(String shortdid) {
        if (shortdid == null || shortdid.trim().isEmpty()) {
            return new ArrayList<>();
        }
        String json = keyValueFacility.get(CF_DID_TO_RIDS, shortdid);
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        // The list is built fresh on each call. Callers may modify it without touching storage,
        // and it keeps insertion order.
        return parseRidListFromJson(json);
    }

    /**
     * return the primary (first) RID for a DID
     *
     * @param shortdid DID
     * @return the first RID if any; otherwise null
     */
    public String getPrimaryRidByDid(String shortdid) {
        List<String> rids = getRidsByDid(shortdid);
        // The primary RID is the earliest appended one still in the list.
        return rids.isEmpty() ? null : rids.get(0);
    }

    /**
     * check whether the given RID is present
     *
     * @param rid RID
     * @return true if present; false otherwise
     */
    public boolean containsRid(String rid) {
        // Presence is judged by rid_to_did only, not by metadata or status.
        return getDidByRid(rid) != null;
    }

    /**
     * check whether the DID has any associated RIDs
     *
     * @param shortdid DID
     * @return true if at least one RID exists; false otherwise
     */
    public boolean containsDid(String shortdid) {
        List<String> rids = getRidsByDid(shortdid);
        return !rids.isEmpty();
    }

    /**
     * set the status of a RID
     *
     * @param rid RID
     * @param status new status
     * @return true if updated; false if missing
     */
    public boolean updateRidStatus(String rid, String status) {
        // A null or blank RID finds no DID and so returns false with a warning.
        String shortdid = getDidByRid(rid);
        if (shortdid == null) {
            log.warn("RID not found: {}", rid);
            return false;
        }

        RidMetadata metadata = getRidMetadata(rid);
        if (metadata == null) {
            return false;
        }

        metadata.setStatus(status);
        metadata.setUpdatedAt(Instant.now().toString());
        // The record was reread through fromJson, so it is rewritten with an empty extra. The
        // status string is stored as given, with no check against the RID_STATUS constants.
        keyValueFacility.put(CF_RID_METADATA, rid, metadata.toJson());

        log.info("Updated RID status: {} -> {}", rid, status);
        return true;
    }

    /**
     * check whether a RID is active
     *
     * @param rid RID
     * @return true if active; false otherwise
     */
    public boolean isRidActive(String rid) {
        RidMetadata metadata = getRidMetadata(rid);
        return metadata != null && RID_STATUS_ACTIVE.equals(metadata.getStatus());
    }

    /**
     * revoke a RID
     *
     * @param rid RID
     * @return true if successful; false otherwise
     */
    public boolean revokeRid(String rid) {
        return updateRidStatus(rid, RID_STATUS_REVOKED);
    }

    /**
     * suspend a RID
     *
     * @param rid RID
     * @return true if successful; false otherwise
     */
    public boolean suspendRid(String rid) {
        return updateRidStatus(rid, RID_STATUS_SUSPENDED);
    }

    /**
     * activate a RID
     *
     * @param rid RID
     * @return true if successful; false otherwise
     */
    public boolean activateRid(String rid) {
        return updateRidStatus(rid, RID_STATUS_ACTIVE);
    }

    // Private helper: add a RID to the DID list if not present
    private void addRidToDid(String shortdid, String rid) {
        List<String> rids = getRidsByDid(shortdid);
        // The RID is appended only when absent, so putting the same pair again keeps one entry and
        // its original position.
        if (!rids.contains(rid)) {
            rids.add(rid);
            saveRidListForDid(shortdid, rids);
            log.debug("Added RID {} to DID: {}", rid, shortdid);
        }
    }

    /**
     * remove a RID from the DID list
     *
     * @param shortdid DID
     * @param rid RID to remove
     * @return true if removed; false otherwise
     */
    public boolean removeRidFromDid(String shortdid, String rid) {
        List<String> rids = getRidsByDid(shortdid);
        // List.remove(Object) removes only the first matching entry.
        if (rids.remove(rid)) {
            if (rids.isEmpty()) {
                // no RIDs remaining; drop the entry
                keyValueFacility.delete(CF_DID_TO_RIDS, shortdid);
            } else {
                saveRidListForDid(shortdid, rids);
            }
            log.debug("Removed RID {} from DID: {}", rid, shortdid);
            return true;
        }
        return false;
    }

    // Private helper: persist the RID list for a DID
    private void saveRidListForDid(String shortdid, List<String> rids) {
        String json = toRidListJson(rids);
        keyValueFacility.put(CF_DID_TO_RIDS, shortdid, json);
    }

    /**
     * delete RID mapping and related metadata
     *
     * @param rid RID to delete
     * @return true if deleted; false otherwise
     */
    public boolean deleteMapping(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            return false;
        }

        // The DID must be read before the rid_to_did entry is deleted, because it is the only way
        // to find the list to prune.
        String shortdid = getDidByRid(rid);
        if (shortdid == null) {
            return false;
        }

        // remove associations
        keyValueFacility.delete(CF_RID_TO_DID, rid);
        keyValueFacility.delete(CF_RID_METADATA, rid);

        // remove from DID list
        removeRidFromDid(shortdid, rid);

        log.info("Deleted mapping for RID: {}", rid);
        return true;
    }

    /**
     * remove all RIDs associated with a DID
     *
     * @param shortdid DID
     * @return number of RIDs deleted
     */
    public int deleteAllMappingsForDid(String shortdid) {
        if (shortdid == null || shortdid.trim().isEmpty()) {
            return 0;
        }

        List<String> rids = getRidsByDid(shortdid);
        int deletedCount = 0;

        // All deletes go into one WriteBatch, so either every key is removed or, if an exception
        // occurs before writeBatch, none are. The count is the list size, even for RIDs whose keys
        // were already gone.
        try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
            for (String rid : rids) {
                // delete RID->DID
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_RID_TO_DID),
                        rid.getBytes(StandardCharsets.UTF_8));
                // delete RID metadata
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_RID_METADATA),
                        rid.getBytes(StandardCharsets.UTF_8));
                deletedCount++;
            }
            // delete DID->RIDs entry
            batch.delete(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_RIDS),
                    shortdid.getBytes(StandardCharsets.UTF_8));

            keyValueFacility.writeBatch(batch);
            log.info("Deleted all mappings for DID: {}, count: {}", shortdid, deletedCount);
        } catch (Exception e) {
            log.error("Failed to delete all mappings for DID: {}", shortdid, e);
            // Any failure reports zero deletions instead of throwing.
            return 0;
        }

        return deletedCount;
    }

    /**
     * batch upsert RID mappings
     *
     * @param mappings Map of rid -> shortdid
     */
    public void batchPut(Map<String, String> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return;
        }

        // Only rid_to_did is written in the batch. These RIDs get no metadata, so isRidActive is
        // false for them and getAllActiveRids leaves them out.
        try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                String rid = entry.getKey();
                String shortdid = entry.getValue();

                // store RID->DID mapping
                byte[] ridBytes = rid.getBytes(StandardCharsets.UTF_8);
                byte[] didBytes = shortdid.getBytes(StandardCharsets.UTF_8);
                batch.put(
                    keyValueFacility.getColumnFamilyHandle(CF_RID_TO_DID),
                    ridBytes, didBytes);
            }
            keyValueFacility.writeBatch(batch);
            log.debug("Batch stored {} mappings", mappings.size());
        } catch (Exception e) {
            log.error("Failed to batch store mappings", e);
            // A null key or value fails inside the batch, and the whole batch is then rethrown
            // before any DID list is touched.
            throw new RuntimeException("Batch store failed", e);
        }

        // update DID lists individually (not atomic)
        for (Map.Entry<String, String> entry : mappings.entrySet()) {
            // Each DID list update is its own read-modify-write after the batch has been
            // committed.
            addRidToDid(entry.getValue(), entry.getKey());
        }
    }

    /**
     * return all active RIDs
     *
     * @return list of active RIDs
     */
    public List<String> getAllActiveRids() {
        RocksIterator iterator = null;
        List<String> activeRids = new ArrayList<>();
        try {
            iterator = keyValueFacility.newIterator(CF_RID_METADATA);
            // This is a full scan of the metadata column family in key byte order. A record that
            // fails to parse is still checked, and its status does not match.
            iterator.seekToFirst();
            while (iterator.isValid()) {
                String rid = new String(iterator.key(), StandardCharsets.UTF_8);
                RidMetadata metadata = RidMetadata.fromJson(new String(iterator.value(), StandardCharsets.UTF_8));
                if (metadata != null && RID_STATUS_ACTIVE.equals(metadata.getStatus())) {
                    activeRids.add(rid);
                }
                iterator.next();
            }
        } finally {
            // RocksIterator holds native resources, so it is closed on every path.
            if (iterator != null) {
                iterator.close();
            }
        }
        return activeRids;
    }

    /**
     * return all RID-DID mappings
     *
     * @return Map of all mappings
     */
    public Map<String, String> getAllMappings() {
        RocksIterator iterator = null;
        // A HashMap is used, so the key order of the scan is not kept.
        Map<String, String> mappings = new HashMap<>();
        try {
            iterator = keyValueFacility.newIterator(CF_RID_TO_DID);
            iterator.seekToFirst();
            while (iterator.isValid()) {
                String rid = new String(iterator.key(), StandardCharsets.UTF_8);
                String did = new String(iterator.value(), StandardCharsets.UTF_8);
                mappings.put(rid, did);
                iterator.next();
            }
        } finally {
            if (iterator != null) {
                iterator.close();
            }
        }
        return mappings;
    }

    /**
     * count total RID mappings
     *
     * @return total number of RID mappings
     */
    public long getTotalMappings() {
        // This is an estimate from the store, not an exact count of keys.
        return keyValueFacility.getApproximateCount(CF_RID_TO_DID);
    }

    /**
     * count DIDs that have at least one RID
     *
     * @return number of DIDs with RIDs
     */
    public long getTotalDidsWithRids() {
        return keyValueFacility.getApproximateCount(CF_DID_TO_RIDS);
    }

    // Private helper: parse a RID list from JSON
    private List<String> parseRidListFromJson(String json) {
        List<String> rids = new ArrayList<>();
        if (json == null || json.trim().isEmpty() || "[]".equals(json)) {
            return rids;
        }

        // Simple JSON array parser
        json = json.trim();
        // Text not wrapped in square brackets yields an empty list.
        if (json.startsWith("[") && json.endsWith("]")) {
            String content = json.substring(1, json.length() - 1);
            if (content.isEmpty()) {
                return rids;
            }

            // naive array parsing
            String[] items = content.split(",");
            for (String item : items) {
                item = item.trim();
                if (item.startsWith("\"") && item.endsWith("\"")) {
                    item = item.substring(1, item.length() - 1);
                }
                rids.add(item);
            }
        }

        return rids;
    }

    // Private helper: serialize RID list to JSON
    private String toRidListJson(List<String> rids) {
        if (rids == null || rids.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < rids.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            // RIDs are written without escaping, which is why the parser needs no unescaping for
            // this list.
            sb.append("\"").append(rids.get(i)).append("\"");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * RID metadata
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    @Builder
    public static class RidMetadata {
        private String rid;
        private String did;
        private String status;
        private String createdAt;
        private String updatedAt;
        @Builder.Default
        private Map<String, String> extra = new HashMap<>();

        /**
         * convert to JSON
         */
        public String toJson() {
            StringBuilder sb = new StringBuilder("{");
            // escapeJson turns a null field into "", so fromJson later reads "" rather than null
            // for that field.
            sb.append("\"rid\":\"").append(escapeJson(rid)).append("\",");
            sb.append("\"did\":\"").append(escapeJson(did)).append("\",");
            sb.append("\"status\":\"").append(escapeJson(status)).append("\",");
            sb.append("\"createdAt\":\"").append(escapeJson(createdAt)).append("\",");
            sb.append("\"updatedAt\":\"").append(escapeJson(updatedAt)).append("\"");

            // extra is written only when it has entries. fromJson does not restore it.
            if (extra != null && !extra.isEmpty()) {
                sb.append(",\"extra\":{");
                boolean first = true;
                for (Map.Entry<String, String> entry : extra.entrySet()) {
                    if (!first) {
                        sb.append(",");
                    }
                    sb.append("\"").append(escapeJson(entry.getKey())).append("\":\"")
                            .append(escapeJson(entry.getValue())).append("\"");
                    first = false;
                }
                sb.append("}");
            }
            sb.append("}");
            return sb.toString();
        }

        /**
         * parse a RidMetadata from JSON
         */
        public static RidMetadata fromJson(String json) {
            // A malformed body is logged and yields a partly filled object rather than null. Keys
            // not listed below, including the whole extra object, are skipped, so extra always
            // comes back empty.
            if (json == null || json.isEmpty()) {
                return null;
            }

            RidMetadata metadata = new RidMetadata();
            // Sets extra explicitly so it is non-null whatever the no-args constructor leaves in
            // it.
            metadata.setExtra(new HashMap<>());

            // Simplified JSON parser
            try {
                // strip braces
                String content = json.substring(1, json.length() - 1);
                // split into key/value pairs on commas outside quotes
                String[] pairs = content.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
                for (String pair : pairs) {
                    String[] keyValue = pair.split(":", 2);
                    if (keyValue.length == 2) {
                        String key = keyValue[0].trim().replaceAll("^\"|\"$", "");
                        String value = keyValue[1].trim().replaceAll("^\"|\"$", "");
                        key = unescapeJson(key);
                        value = unescapeJson(value);
                        
                        switch (key) {
                            case "rid":
                                metadata.setRid(value);
                                break;
                            case "did":
                                metadata.setDid(value);
                                break;
                            case "status":
                                metadata.setStatus(value);
                                break;
                            case "createdAt":
                                metadata.setCreatedAt(value);
                                break;
                            case "updatedAt":
                                metadata.setUpdatedAt(value);
                                break;
                            default:
                                // other fields, including extra, are ignored
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                log.warn("Failed to parse RidMetadata from JSON: {}", json, e);
            }

            return metadata;
        }

        /**
         * escape JSON string
         */
        private String escapeJson(String s) {
            if (s == null) {
                return "";
            }
            // Backslashes are doubled first so the backslashes added for quotes and newlines are
            // not doubled again.
            return s.replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("\n", "\\n");
        }

        /**
         * unescape JSON string
         */
        private static String unescapeJson(String s) {
            if (s == null) {
                return null;
            }
            // One pass, so a backslash that ends an escape does not start another one.
            return Pattern.compile("\\\\([\\\\\"n])").matcher(s)
                    .replaceAll(m -> "n".equals(m.group(1)) ? "\n" : Matcher.quoteReplacement(m.group(1)));
        }
    }
}
