package top.oblabex.core.storage;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_CID_TO_PRIMARY;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_PRIMARY_TO_CID;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_VERSION_HISTORY;

/**
 * Manages the bidirectional mapping between the latest primary DID and
 * CIDs.
 * Implements efficient storage and retrieval using RocksDB with multiple
 * indexing strategies.
 *
 */
@Slf4j
public class RdbDidCidMappingStorage {

    private static final String VERSION_KEY_SEPARATOR = "|";
    private static final int MAX_VERSION_HISTORY = 1000;

    // Use the unified RDB key-value storage facility
    private RdbKeyValueFacility keyValueFacility;

    public RdbDidCidMappingStorage(DidRocksDBMode rocksDBMode) {
        // A null mode is treated as writable and gets the read-write instance.
        if (rocksDBMode == null || !rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        }
    }

    /**
     * Store a mapping between CID and primary DID
     * 
     * @param cid        Content Identifier
     * @param primaryDid Primary DID (latest version)
     */
    public void putMapping(String cid, String primaryDid) {
        if (cid == null || cid.trim().isEmpty()) {
            throw new IllegalArgumentException("CID cannot be null or empty");
        }
        if (primaryDid == null || primaryDid.trim().isEmpty()) {
            throw new IllegalArgumentException("Primary DID cannot be null or empty");
        }

        // Store primary mapping: CID -> Primary DID
        keyValueFacility.put(CF_CID_TO_PRIMARY, cid, primaryDid);

        // Store reverse mapping: Primary DID -> CID (latest)
        keyValueFacility.put(CF_PRIMARY_TO_CID, primaryDid, cid);

        // Store version history: Primary DID + timestamp -> CID
        long timestamp = System.currentTimeMillis();
        // Two calls in the same millisecond for one DID build the same key, so the later CID
        // replaces the earlier history entry.
        String versionKey = primaryDid + VERSION_KEY_SEPARATOR + timestamp;
        keyValueFacility.put(CF_VERSION_HISTORY, versionKey, cid);

        // Clean up old version history if it exceeds the limit
        cleanupOldVersionHistory(primaryDid, MAX_VERSION_HISTORY);

        log.debug("Put the mapping between CID[{}] and DID[{}] into the RocksDB.", cid, primaryDid);
    }

    /**
     * Get the latest CID for a primary DID
     * 
     * @param primaryDid Primary DID
     * @return Latest CID, or null if not found
     */
    public String getLatestCid(String primaryDid) {
        if (primaryDid == null || primaryDid.trim().isEmpty()) {
            return null;
        }
        return keyValueFacility.get(CF_PRIMARY_TO_CID, primaryDid);
    }

    /**
     * Get the DID for a CID
     * 
     * @param cid Content Identifier
     * @return DID, or null if not found
     */
    public String getDid(String cid) {
        if (cid == null || cid.trim().isEmpty()) {
            return null;
        }
        return keyValueFacility.get(CF_CID_TO_PRIMARY, cid);
    }

    /**
     * Check if a CID mapping exists
     */
    public boolean containsCid(String cid) {
        return getDid(cid) != null;
    }

    /**
     * Check if a primary DID has any CID mappings
     * 
     * @param primaryDid Primary DID
     * @return true if exists
     */
    public boolean containDid(String primaryDid) {
        return getLatestCid(primaryDid) != null;
    }

    /**
     * Get the version history for a primary DID
     * 
     * @param primaryDid Primary DID
     * @return List of version history entries (oldest first)
     */
    public List<VersionEntry> getVersionHistory(String primaryDid) {
        return getVersionHistory(primaryDid, 0, MAX_VERSION_HISTORY);
    }

    /**
     * Get the version history for a primary DID with pagination
     * 
     * @param primaryDid Primary DID
     * @param offset     Starting offset
     * @param limit      Maximum number of entries to return
     * @return List of version history entries
     */
    public List<VersionEntry> getVersionHistory(String primaryDid, int offset, int limit) {
        if (primaryDid == null || primaryDid.trim().isEmpty()) {
            return Collections.emptyList();
        }

        List<VersionEntry> versions = new ArrayList<>();
        byte[] prefix = (primaryDid + VERSION_KEY_SEPARATOR).getBytes(StandardCharsets.UTF_8);

        // Keys are "DID|millis" and RocksDB orders them bytewise, so a seek to "DID|" lands on
        // this DID's oldest entry. Epoch millis have the same digit count (13) across the range in
        // use, so byte order equals time order: "x|1700000000000" sorts before "x|1700000000001".
        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VERSION_HISTORY)) {
            iterator.seek(prefix);

            int skipped = 0;
            int returned = 0;

            while (iterator.isValid() && returned < limit) {
                byte[] keyBytes = iterator.key();
                String key = new String(keyBytes, StandardCharsets.UTF_8);

                // Sorted order means the first key without the prefix ends this DID's run, so
                // stopping here is enough.
                if (!key.startsWith(primaryDid + VERSION_KEY_SEPARATOR)) {
                    break;
                }

                // Offset counts matching entries passed over, not bytes or keys of other DIDs.
                if (skipped < offset) {
                    skipped++;
                    iterator.next();
                    continue;
                }

                String cid = new String(iterator.value(), StandardCharsets.UTF_8);
                // The timestamp is read after the last separator. A non-numeric suffix throws
                // here, and the catch below returns the entries already collected.
                long timestamp = Long.parseLong(key.substring(key.lastIndexOf(VERSION_KEY_SEPARATOR) + 1));

                VersionEntry entry = VersionEntry.builder()
                        .cid(cid)
                        .did(primaryDid)
                        .timestamp(Instant.ofEpochMilli(timestamp))
                        .build();

                versions.add(entry);
                returned++;
                iterator.next();
            }
        } catch (Exception e) {
            log.error("Failed to get version history for primary DID: {}", primaryDid, e);
        }

        return versions;
    }

    /**
     * Get a specific version by timestamp
     * 
     * @param primaryDid Primary DID
     * @param timestamp  Version timestamp (milliseconds)
     * @return Version entry, or null if not found
     */
    public VersionEntry getVersionByTimestamp(String primaryDid, long timestamp) {
        if (primaryDid == null || primaryDid.trim().isEmpty()) {
            return null;
        }

        String versionKey = primaryDid + VERSION_KEY_SEPARATOR + timestamp;
        String cid = keyValueFacility.get(CF_VERSION_HISTORY, versionKey);

        if (cid == null) {
            return null;
        }

        return VersionEntry.builder()
                .cid(cid)
                .did(primaryDid)
                .timestamp(Instant.ofEpochMilli(timestamp))
                .build();
    }

    /**
     * Rolls back to a specific version by ID
     * 
     * @param primaryDid Primary DID
     * @param targetCid  Target CID to rollback to
     * @return true if successful, false if target version not found
     */
    public boolean rollbackToVersion(String primaryDid, String targetCid) {
        // An empty DID gets past this check but finds no history, so it still returns false.
        if (primaryDid == null || targetCid == null) {
            return false;
        }

        // Check if target version exists in history
        List<VersionEntry> versions = getVersionHistory(primaryDid);
        boolean versionExists = versions.stream()
                .anyMatch(v -> v.getCid().equals(targetCid));

        if (!versionExists) {
            log.warn("Target CID {} not found in version history for primary DID: {}", targetCid, primaryDid);
            return false;
        }

        // Update the latest mapping
        keyValueFacility.put(CF_PRIMARY_TO_CID, primaryDid, targetCid);

        // Create a new version entry for the rollback
        long timestamp = System.currentTimeMillis();
        // The rollback is recorded as a new, newest history entry rather than removing later ones.
        String versionKey = primaryDid + VERSION_KEY_SEPARATOR + timestamp;
        keyValueFacility.put(CF_VERSION_HISTORY, versionKey, targetCid);

        log.info("Rolled back primary DID {} to CID: {}", primaryDid, targetCid);
        return true;
    }

    /**
     * Batch store multiple mappings
     * 
     * @param mappings Map of CID to primary DID
     */
    public void batchPut(Map<String, String> mappings) {
        if (mappings == null || mappings.isEmpty()) {
            return;
        }

        // One timestamp for the whole batch, one millisecond later for each further CID of the same
        // DID, so each CID keeps its own history entry and the DID's last CID in the map is both its
        // latest and its newest version. All entries are written atomically in the single
        // writeBatch below.
        long currentTime = System.currentTimeMillis();
        Map<String, Long> versionTimes = new HashMap<>();

        try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
            for (Map.Entry<String, String> entry : mappings.entrySet()) {
                String cid = entry.getKey();
                String did = entry.getValue();

                // No null or blank check here, unlike putMapping. A null key or value throws
                // inside the try and surfaces as the wrapped RuntimeException.
                byte[] cidBytes = cid.getBytes(StandardCharsets.UTF_8);
                byte[] didBytes = did.getBytes(StandardCharsets.UTF_8);

                // CID -> Primary DID
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_CID_TO_PRIMARY),
                        cidBytes, didBytes);

                // Primary DID -> CID
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_PRIMARY_TO_CID),
                        didBytes, cidBytes);

                // Version history
                String versionKey = did + VERSION_KEY_SEPARATOR + versionTimes.merge(did, currentTime, (time, unused) -> time + 1);
                byte[] versionKeyBytes = versionKey.getBytes(StandardCharsets.UTF_8);
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_VERSION_HISTORY),
                        versionKeyBytes, cidBytes);
            }

            // History cleanup is not run for batched writes.
            keyValueFacility.writeBatch(batch);
            log.debug("Batch stored {} mappings", mappings.size());
        } catch (Exception e) {
            log.error("Failed to batch store mappings", e);
            throw new RuntimeException("Batch store failed", e);
        }
    }

    /**
     * Delete a specific CID mapping
     * 
     * @param cid CID to delete
     * @return true if deleted, false if not found
     */
    public boolean deleteMapping(String cid) {
        if (cid == null || cid.trim().isEmpty()) {
            return false;
        }

        String did = getDid(cid);
        if (did == null) {
            return false;
        }

        // Delete CID -> Primary DID mapping
        keyValueFacility.delete(CF_CID_TO_PRIMARY, cid);

        // The CID also leaves the DID's history. If it was the DID's latest, the DID goes back to its
        // newest remaining version, or has no CID when none remains.
        String newestRemaining = null;
        for (VersionEntry version : getVersionHistory(did, 0, Integer.MAX_VALUE)) {
            if (cid.equals(version.getCid())) {
                keyValueFacility.delete(CF_VERSION_HISTORY, did + VERSION_KEY_SEPARATOR + version.getTimestamp().toEpochMilli());
            } else {
                newestRemaining = version.getCid();
            }
        }
        if (cid.equals(getLatestCid(did))) {
            if (newestRemaining == null) {
                keyValueFacility.delete(CF_PRIMARY_TO_CID, did);
            } else {
                keyValueFacility.put(CF_PRIMARY_TO_CID, did, newestRemaining);
            }
        }

        log.info("Deleted mapping for CID: {}", cid);
        return true;
    }

    /**
     * Delete all mappings for a primary DID
     * 
     * @param primaryDid Primary DID
     * @return Number of CID mappings deleted
     */
    public int deleteAllMappings(String primaryDid) {
        if (primaryDid == null || primaryDid.trim().isEmpty()) {
            return 0;
        }

        // Get all version history
        List<VersionEntry> versions = getVersionHistory(primaryDid);
        int deletedCount = 0;

        try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
            // Delete all CID -> Primary DID mappings
            for (VersionEntry version : versions) {
                byte[] cidBytes = version.getCid().getBytes(StandardCharsets.UTF_8);
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_CID_TO_PRIMARY), cidBytes);
                // Counts history entries, so a CID stored in several versions is counted once per
                // entry.
                deletedCount++;
            }

            // Delete Primary DID -> CID mapping
            byte[] didBytes = primaryDid.getBytes(StandardCharsets.UTF_8);
            batch.delete(keyValueFacility.getColumnFamilyHandle(CF_PRIMARY_TO_CID), didBytes);

            // Delete version history
            deleteVersionHistoryByPrefix(primaryDid, batch);

            keyValueFacility.writeBatch(batch);
            log.info("Deleted all mappings for primary DID: {}, count: {}", primaryDid, deletedCount);

        } catch (Exception e) {
            log.error("Failed to delete all mappings for primary DID: {}", primaryDid, e);
            return 0;
        }

        return deletedCount;
    }

    /**
     * Helper method to delete version history by prefix
     */
    private void deleteVersionHistoryByPrefix(String primaryDid, WriteBatch batch) {
        byte[] prefix = (primaryDid + VERSION_KEY_SEPARATOR).getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VERSION_HISTORY)) {
            iterator.seek(prefix);

            while (iterator.isValid()) {
                byte[] key = iterator.key();
                String keyStr = new String(key, StandardCharsets.UTF_8);

                if (!keyStr.startsWith(primaryDid + VERSION_KEY_SEPARATOR)) {
                    break;
                }

                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VERSION_HISTORY), key);
                iterator.next();
            }
        } catch (Exception e) {
            log.warn("Failed to delete version history for primary DID: {}", primaryDid, e);
        }
    }

    /**
     * Get statistics about stored mappings
     */
    public long getTotalMappings() {
        // These are RocksDB estimates, not exact counts.
        return keyValueFacility.getApproximateCount(CF_CID_TO_PRIMARY);
    }

    public long getTotalDids() {
        return keyValueFacility.getApproximateCount(CF_PRIMARY_TO_CID);
    }

    public long getTotalVersionHistory() {
        return keyValueFacility.getApproximateCount(CF_VERSION_HISTORY);
    }

    /**
     * Clean up old version history entries to prevent unbounded growth
     * 
     * @param primaryDid Primary DID
     * @param maxToKeep  Maximum number of versions to keep
     */
    private void cleanupOldVersionHistory(String primaryDid, int maxToKeep) {
        // Reads the whole history, ignoring the default 1000 cap, so the count reflects every
        // stored entry.
        List<VersionEntry> versions = getVersionHistory(primaryDid, 0, Integer.MAX_VALUE);
        if (versions.size() <= maxToKeep) {
            return;
        }

        // Remove oldest entries (sorted oldest first)
        List<VersionEntry> toDelete = versions.subList(0, versions.size() - maxToKeep);

        try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
            for (VersionEntry entry : toDelete) {
                // Rebuilds the stored key exactly, since the timestamp was parsed from that key.
                String key = entry.getDid() + VERSION_KEY_SEPARATOR + entry.getTimestamp().toEpochMilli();
                byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VERSION_HISTORY), keyBytes);
            }

            keyValueFacility.writeBatch(batch);
            log.debug("Cleaned up {} old version history entries for primary DID: {}",
                    toDelete.size(), primaryDid);
        } catch (Exception e) {
            log.warn("Failed to clean up old version history for primary DID: {}", primaryDid, e);
        }
    }

    /**
     * Represents a version history entry
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class VersionEntry {
        private String cid;
        private String did;
        private Instant timestamp;

        /**
         * The timestamp is the call time. The entry is not stored, so it matches no history key.
         */
        public static VersionEntry of(String cid, String did) {
            return VersionEntry.builder()
                    .cid(cid)
                    .did(did)
                    .timestamp(Instant.now())
                    .build();
        }
    }
}
