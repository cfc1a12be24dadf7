package top.oblabex.core.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_DID_TO_VC;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_VC_TO_DATA;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_VC_TIMELINE;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_VC_BY_ISSUER;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_VC_BY_TYPE;

/**
 * DID-VC Mapping Storage Implementation using RocksDB
 * 
 * This class provides storage for Verifiable Credentials associated with DIDs
 * using RocksDB. It supports one-to-many mapping between DIDs and VCs
 * with a maximum of 500 VCs per DID (configurable).
 * 
 * Key features:
 * - Store VCs for a given DID (up to 500 per DID)
 * - Retrieve VCs in reverse chronological order (newest first)
 * - VC ID based query
 * - DID based page query with reverse order
 * - VC Timeline index based query
 * - VC Issuer based query
 * - VC Type based query
 * 
 * Storage Layout (RocksDB column families):
 * - did_to_vc: DID -> List of VC IDs (summary)
 * - vc_timeline: {did}|{timestamp}|{vcId} -> vcId (timeline index)
 * - vc_to_data: vcId -> VC JSON data
 * - vc_by_issuer: {issuerDid}|{vcId} -> vcId (issuer index)
 * - vc_by_type: {vcType}|{vcId} -> vcId (type index)
 */
@Slf4j
public class RdbDidVCMappingStorage {

    /**
     * The timeline key is built as {holderDid}|{timestamp}|{vcId}. Scans stop at the first key
     * that no longer starts with "{holderDid}|", so a holder's entries must stay contiguous under
     * this prefix.
     */
    private static final String TIMELINE_KEY_SEPARATOR = "|";
    private static final String INDEX_KEY_SEPARATOR = "|";
    private static final int DEFAULT_MAX_VC_PER_DID = 500;
    private static final int MAX_PAGE_SIZE = 100;

    private final RdbKeyValueFacility keyValueFacility;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private int maxVcPerDid = DEFAULT_MAX_VC_PER_DID;
    private boolean autoCleanupExpired = true;

    static {
        // Registered once at class load, before any use. It lets java.time values in a credential
        // be serialised.
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
        // Dates are written as ISO-8601 text instead of numeric timestamps.
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    public RdbDidVCMappingStorage(DidRocksDBMode rocksDBMode) {
        // A null mode falls back to the writable instance. The read instance is used only when the
        // mode says read-only.
        if (rocksDBMode != null && rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        }
        this.maxVcPerDid = DEFAULT_MAX_VC_PER_DID;
        log.info("RdbDidVCMappingStorage initialized with default max VC per DID: {}", maxVcPerDid);
    }

    public RdbDidVCMappingStorage(DidRocksDBMode rocksDBMode, int maxVcPerDid) {
        if (rocksDBMode != null && rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        }
        // Zero or negative limits become 1, so cleanup always keeps at least the newest VC.
        this.maxVcPerDid = Math.max(1, maxVcPerDid);
        log.info("RdbDidVCMappingStorage initialized with given max VC per DID: {}", this.maxVcPerDid);
    }

    public void setMaxVcPerDid(int maxVcPerDid) {
        // Same floor of 1 as in the constructor. The new limit takes effect at the next put.
        this.maxVcPerDid = Math.max(1, maxVcPerDid);
        log.info("Updated max VC per DID to: {}", this.maxVcPerDid);
    }

    public int getMaxVcPerDid() {
        return maxVcPerDid;
    }

    public void setAutoCleanupExpired(boolean autoCleanupExpired) {
        this.autoCleanupExpired = autoCleanupExpired;
        log.info("Auto cleanup expired VCs set to: {}", autoCleanupExpired);
    }

    public boolean putVC(String holderDid, DidVerifiableCredential vc) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            throw new IllegalArgumentException("Holder DID cannot be null or empty");
        }
        if (vc == null) {
            throw new IllegalArgumentException("Verifiable Credential cannot be null");
        }
        if (vc.getId() == null || vc.getId().trim().isEmpty()) {
            throw new IllegalArgumentException("VC ID cannot be null or empty");
        }

        try {
            String vcId = vc.getId();
            String vcJson = OBJECT_MAPPER.writeValueAsString(vc);
            
            // Extract timestamp from VC (use issuance date or current time)
            long timestamp = getTimestampFromVC(vc);
            String timelineKey = holderDid + TIMELINE_KEY_SEPARATOR + timestamp + TIMELINE_KEY_SEPARATOR + vcId;
            
            // Get issuer DID and type(s)
            String issuerDid = vc.getIssuerDid();
            List<String> vcTypes = vc.getType();

            // The data and all index writes go into one batch, so writeBatch applies them
            // together. The batch is closed on every path.
            try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
                // Store VC data
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_VC_TO_DATA),
                    vcId.getBytes(StandardCharsets.UTF_8),
                    vcJson.getBytes(StandardCharsets.UTF_8));
                
                // Update DID -> VC IDs mapping
                List<String> existingIds = getVCIdsForHolder(holderDid);
                // An empty list while one is stored means it could not be read. Writing the new ID
                // alone would drop the holder's other IDs, so the put fails instead.
                if (existingIds.isEmpty() && keyValueFacility.get(CF_DID_TO_VC, holderDid) != null) {
                    throw new IllegalStateException("Unreadable VC ID list of the holder: " + holderDid);
                }
                // Re-storing a known ID keeps its place in the ID list. The data and the index
                // entries are still written again.
                if (!existingIds.contains(vcId)) {
                    existingIds.add(vcId);
                    String idsJson = OBJECT_MAPPER.writeValueAsString(existingIds);
                    batch.put(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_VC),
                        holderDid.getBytes(StandardCharsets.UTF_8),
                        idsJson.getBytes(StandardCharsets.UTF_8));
                }

                // A stored ID first drops the index entries of its earlier version, whose date,
                // issuer or types may differ. The puts below come later in the batch and win.
                DidVerifiableCredential earlier = getVC(vcId).orElse(null);
                if (earlier != null) {
                    deleteFromTimelineIndex(holderDid, vcId, batch);
                    if (earlier.getIssuerDid() != null) {
                        batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_ISSUER),
                            (earlier.getIssuerDid() + INDEX_KEY_SEPARATOR + vcId).getBytes(StandardCharsets.UTF_8));
                    }
                    for (String type : earlier.getType() != null ? earlier.getType() : List.<String>of()) {
                        batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_TYPE),
                            (type + INDEX_KEY_SEPARATOR + vcId).getBytes(StandardCharsets.UTF_8));
                    }
                }
                
                // Update timeline index
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_VC_TIMELINE),
                    timelineKey.getBytes(StandardCharsets.UTF_8),
                    vcId.getBytes(StandardCharsets.UTF_8));
                
                // Update issuer index
                if (issuerDid != null && !issuerDid.isEmpty()) {
                    String issuerKey = issuerDid + INDEX_KEY_SEPARATOR + vcId;
                    batch.put(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_ISSUER),
                        issuerKey.getBytes(StandardCharsets.UTF_8),
                        vcId.getBytes(StandardCharsets.UTF_8));
                }
                
                // Update type index (for each type)
                if (vcTypes != null) {
                    for (String type : vcTypes) {
                        if (type != null && !type.isEmpty()) {
                            String typeKey = type + INDEX_KEY_SEPARATOR + vcId;
                            batch.put(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_TYPE),
                                typeKey.getBytes(StandardCharsets.UTF_8),
                                vcId.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                
                keyValueFacility.writeBatch(batch);
                log.debug("Stored VC {} for holder: {}", vcId, holderDid);
            }
            
            // Cleanup old VCs if needed
            cleanupOldVCs(holderDid);
            
            // Auto cleanup if enabled
            if (autoCleanupExpired && vc.isExpired()) {
                // An expired credential is written and then deleted straight away, yet putVC still
                // returns true.
                deleteVC(holderDid, vcId);
                log.debug("Auto cleaned up expired VC: {}", vcId);
            }
            
            return true;
        } catch (Exception e) {
            log.error("Failed to store VC for holder: {}", holderDid, e);
            return false;
        }
    }

    /**
     * Get a Verifiable Credential by its ID.
     *
     * @param vcId The VC ID
     * @return Optional VC object, empty if not found
     */
    public Optional<DidVerifiableCredential> getVC(String vcId) {
        if (vcId == null || vcId.trim().isEmpty()) {
            return Optional.empty();
        }
        try {
            String json = keyValueFacility.get(CF_VC_TO_DATA, vcId);
            // A missing key gives empty, and so does a parse failure, which is logged as well.
            if (json == null) {
                return Optional.empty();
            }
            DidVerifiableCredential vc = OBJECT_MAPPER.readValue(json, DidVerifiableCredential.class);
            return Optional.of(vc);
        } catch (Exception e) {
            log.error("Failed to get VC by ID: {}", vcId, e);
            return Optional.empty();
        }
    }

    /**
     * Get all Verifiable Credentials for a given DID, in reverse chronological order.
     *
     * @param holderDid The holder DID
     * @return List of VC objects (newest first)
     */
    public List<DidVerifiableCredential> getVCsByHolder(String holderDid) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return getAllVCsOrdered(holderDid);
    }

    /**
     * Get the most recent N Verifiable Credentials for a given DID (newest first).
     *
     * @param holderDid The holder DID
     * @param limit Maximum number of VCs to return
     * @return List of VC objects (newest first)
     */
    public List<DidVerifiableCredential> getRecentVCs(String holderDid, int limit) {
        if (holderDid == null || holderDid.trim().isEmpty() || limit <= 0) {
            return Collections.emptyList();
        }
        List<DidVerifiableCredential> recentVCs = new ArrayList<>();
        String prefix = holderDid + TIMELINE_KEY_SEPARATOR;
        String beyondPrefix = holderDid + TIMELINE_KEY_SEPARATOR + '\uffff';
        byte[] beyondKey = beyondPrefix.getBytes(StandardCharsets.UTF_8);
        
        // RocksIterator holds native resources, hence try-with-resources.
        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VC_TIMELINE)) {
            // Position on the last timeline entry at or before the end of this holder's range
            iterator.seekForPrev(beyondKey);
            int fetched = 0;
            while (iterator.isValid() && fetched < limit) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                String vcId = new String(iterator.value(), StandardCharsets.UTF_8);
                getVC(vcId).ifPresent(recentVCs::add);
                // This counts index entries, not loaded credentials. An entry whose data is
                // missing still uses up one slot of the limit, so fewer than limit VCs can come
                // back.
                fetched++;
                // Walks backwards, so results come newest first by timeline key. The loop ends at
                // the holder's first entry or once limit entries have been read.
                iterator.prev();
            }
        } catch (Exception e) {
            log.error("Failed to get recent VCs for holder: {}", holderDid, e);
            return Collections.emptyList();
        }
        return recentVCs;
    }

    /**
     * Get VCs by holder DID with pagination support.
     * Returns VCs ordered by issuance date in reverse chronological order (newest first).
     *
     * @param holderDid The holder DID
     * @param pageNo Page number (1-based)
     * @param pageSize Number of items per page
     * @return PageResult with VCs and total count
     */
    public PageResult<DidVerifiableCredential> getVCsByHolder(String holderDid, int pageNo, int pageSize) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return PageResult.empty();
        }

        // pageNo below 1 becomes 1, and pageSize is clamped to 1..100.
        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidVerifiableCredential> allVCs = getAllVCsOrdered(holderDid);

        int totalCount = allVCs.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }
        
        // For example, pageNo 3 with pageSize 20 gives startIndex 40 and endIndex min(60,
        // totalCount).
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            // A page past the end returns the empty result, not a page that carries the total
            // count.
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        // subList is a view of a list built for this call only.
        List<DidVerifiableCredential> pageVCs = allVCs.subList(startIndex, endIndex);

        return new PageResult<>(pageVCs, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Get VCs by issuer DID with pagination support.
     *
     * @param issuerDid The issuer DID
     * @param pageNo Page number (1-based)
     * @param pageSize Number of items per page
     * @return PageResult with VCs and total count
     */
    public PageResult<DidVerifiableCredential> getVCsByIssuer(String issuerDid, int pageNo, int pageSize) {
        if (issuerDid == null || issuerDid.trim().isEmpty()) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // Results follow the issuer index key order, which is VC ID byte order, not issuance date.
        List<DidVerifiableCredential> allVCs = queryVCsByIssuer(issuerDid);
        
        int totalCount = allVCs.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }
        
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidVerifiableCredential> pageVCs = allVCs.subList(startIndex, endIndex);

        return new PageResult<>(pageVCs, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Get VCs by type with pagination support.
     *
     * @param vcType The VC type
     * @param pageNo Page number (1-based)
     * @param pageSize Number of items per page
     * @return PageResult with VCs and total count
     */
    public PageResult<DidVerifiableCredential> getVCsByType(String vcType, int pageNo, int pageSize) {
        if (vcType == null || vcType.trim().isEmpty()) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // Results follow the type index key order, which is VC ID byte order, not issuance date. A
        // VC with several types appears under each of them.
        List<DidVerifiableCredential> allVCs = queryVCsByType(vcType);
        
        int totalCount = allVCs.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }
        
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidVerifiableCredential> pageVCs = allVCs.subList(startIndex, endIndex);

        return new PageResult<>(pageVCs, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Get VCs by time range with pagination support.
     *
     * @param holderDid The holder DID
     * @param startTime Start timestamp (inclusive)
     * @param endTime End timestamp (exclusive)
     * @param pageNo Page number (1-based)
     * @param pageSize Number of items per page
     * @return PageResult with VCs and total count
     */
    public PageResult<DidVerifiableCredential> getVCsByTimeRange(String holderDid, long startTime, long endTime, 
            int pageNo, int pageSize) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidVerifiableCredential> timeRangeVCs = queryVCsByTimeRange(holderDid, startTime, endTime);
        
        int totalCount = timeRangeVCs.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }
        
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidVerifiableCredential> pageVCs = timeRangeVCs.subList(startIndex, endIndex);

       return new PageResult<>(pageVCs, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Get only valid VCs by holder DID with pagination.
     *
     * @param holderDid The holder DID
     * @param pageNo Page number (1-based)
     * @param pageSize Number of items per page
     * @return PageResult with valid VCs and total count
     */
    public PageResult<DidVerifiableCredential> getValidVCs(String holderDid, int pageNo, int pageSize) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidVerifiableCredential> allVCs = getAllVCsOrdered(holderDid);
        
        // Filter valid VCs
        List<DidVerifiableCredential> validVCs = allVCs.stream()
                .filter(vc -> vc != null && vc.isValid())
                .collect(Collectors.toList());

        int totalCount = validVCs.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }
        
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidVerifiableCredential> pageVCs = validVCs.subList(startIndex, endIndex);

        return new PageResult<>(pageVCs, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Get all VCs for a DID in reverse chronological order.
     */
    private List<DidVerifiableCredential> getAllVCsOrdered(String holderDid) {
        // First get VC IDs from the DID -> VC IDs mapping
        List<String> vcIds = getVCIdsForHolder(holderDid);
        
        // Load VCs
        List<DidVerifiableCredential> vcs = new ArrayList<>();
        for (String vcId : vcIds) {
            // IDs whose data can no longer be loaded are skipped, so the result can be shorter
            // than the ID list.
            getVC(vcId).ifPresent(vcs::add);
        }
        
        // Sort by issuance date in reverse chronological order
        vcs.sort((a, b) -> {
            if (a.getIssuanceDate() == null && b.getIssuanceDate() == null) return 0;
            if (a.getIssuanceDate() == null) return 1;
            if (b.getIssuanceDate() == null) return -1;
            return b.getIssuanceDate().compareTo(a.getIssuanceDate());
        });
        
        return vcs;
    }

    /**
     * Query VCs by issuer DID using the issuer index.
     */
    private List<DidVerifiableCredential> queryVCsByIssuer(String issuerDid) {
        List<DidVerifiableCredential> result = new ArrayList<>();
        String prefix = issuerDid + INDEX_KEY_SEPARATOR;
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VC_BY_ISSUER)) {
            // Positions on the first key at or after "{issuerDid}|". The loop then reads until the
            // prefix stops matching.
            iterator.seek(prefixBytes);

            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }

                String vcId = new String(iterator.value(), StandardCharsets.UTF_8);
                getVC(vcId).ifPresent(result::add);

                iterator.next();
            }
        } catch (Exception e) {
            log.error("Failed to get VCs by issuer: {}", issuerDid, e);
        }

        return result;
    }

    /**
     * Query VCs by type using the type index.
     */
    private List<DidVerifiableCredential> queryVCsByType(String vcType) {
        List<DidVerifiableCredential> result = new ArrayList<>();
        String prefix = vcType + INDEX_KEY_SEPARATOR;
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VC_BY_TYPE)) {
            // Positions on the first key at or after "{vcType}|". The loop then reads until the
            // prefix stops matching.
            iterator.seek(prefixBytes);

            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }

                String vcId = new String(iterator.value(), StandardCharsets.UTF_8);
                getVC(vcId).ifPresent(result::add);

                iterator.next();
            }
        } catch (Exception e) {
            log.error("Failed to get VCs by type: {}", vcType, e);
        }

        return result;
    }

    /**
     * Query VCs by time range using the timeline index.
     */
    private List<DidVerifiableCredential> queryVCsByTimeRange(String holderDid, long startTime, long endTime) {
        List<DidVerifiableCredential> result = new ArrayList<>();
        String startPrefix = holderDid + TIMELINE_KEY_SEPARATOR;
        byte[] startKey = (startPrefix + startTime).getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VC_TIMELINE)) {
            // Seeks to "{holderDid}|{startTime}" as text. For example, startTime 1700000000000
            // gives the key "did:x|1700000000000". The scan then moves forward in byte order of
            // the decimal timestamp text.
            iterator.seek(startKey);

            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(startPrefix)) {
                    break;
                }

                // Extract timestamp from key
                String[] parts = key.split("\\|");
                if (parts.length >= 2) {
                    try {
                        long timestamp = Long.parseLong(parts[1]);
                        // Scanning stops at the first timestamp at or past endTime. This relies on
                        // ascending key order, which makes endTime exclusive.
                        if (timestamp >= endTime) {
                            break;
                        }
                        String vcId = new String(iterator.value(), StandardCharsets.UTF_8);
                        getVC(vcId).ifPresent(result::add);
                    } catch (NumberFormatException e) {
                        log.warn("Failed to parse timestamp from key: {}", key);
                    }
                }

                iterator.next();
            }
        } catch (Exception e) {
            log.error("Failed to query VCs by time range for holder: {}", holderDid, e);
        }

        // Sort by issuance date in reverse chronological order
        result.sort((a, b) -> {
            if (a.getIssuanceDate() == null && b.getIssuanceDate() == null) return 0;
            if (a.getIssuanceDate() == null) return 1;
            if (b.getIssuanceDate() == null) return -1;
            return b.getIssuanceDate().compareTo(a.getIssuanceDate());
        });

        return result;
    }

    /**
     * Get VC IDs for a given DID (in insertion order).
     */
    private List<String> getVCIdsForHolder(String holderDid) {
        try {
            String json = keyValueFacility.get(CF_DID_TO_VC, holderDid);
            if (json == null) {
                return new ArrayList<>();
            }
            // A raw List is read from the JSON array of ID strings. The copy gives callers a
            // mutable ArrayList to add to or remove from.
            List<String> ids = OBJECT_MAPPER.readValue(json, List.class);
            return new ArrayList<>(ids);
        } catch (Exception e) {
            // A read or parse failure is treated as an empty ID list.
            log.error("Failed to get VC IDs for holder: {}", holderDid, e);
            return new ArrayList<>();
        }
    }

    /**
     * Delete a VC by its ID.
     *
     * @param vcId The VC ID
     * @return true if deleted successfully
     */
    public boolean deleteVC(String vcId) {
        return deleteVC(null, vcId);
    }

    /**
     * Delete a VC by its ID from the indexes of the holder it was stored under.
     *
     * @param holderDid The holder DID given to putVC, or null for the credential's subject id
     * @param vcId The VC ID
     * @return true if deleted successfully
     */
    public boolean deleteVC(String holderDid, String vcId) {
        if (vcId == null || vcId.trim().isEmpty()) {
            return false;
        }

        try {
            Optional<DidVerifiableCredential> vcOpt = getVC(vcId);
            if (!vcOpt.isPresent()) {
                return false;
            }

            DidVerifiableCredential vc = vcOpt.get();
            // Without a holder, the credential's subject id stands for it. Only the ID list and
            // the timeline entries kept under that DID are touched. With neither, everything stays
            // stored and false is returned.
            holderDid = holderDid != null ? holderDid : vc.getSubjectId();
            if (holderDid == null) {
                return false;
            }

            try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
                // Delete VC data
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_TO_DATA),
                    vcId.getBytes(StandardCharsets.UTF_8));
                
                // Update DID -> VC IDs mapping
                List<String> vcIds = getVCIdsForHolder(holderDid);
                if (vcIds.remove(vcId)) {
                    String idsJson = OBJECT_MAPPER.writeValueAsString(vcIds);
                    // An empty ID list is removed, not stored as "[]". This keeps the holder key
                    // count limited to holders that have VCs.
                    if (vcIds.isEmpty()) {
                        batch.delete(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_VC),
                            holderDid.getBytes(StandardCharsets.UTF_8));
                    } else {
                        batch.put(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_VC),
                            holderDid.getBytes(StandardCharsets.UTF_8),
                            idsJson.getBytes(StandardCharsets.UTF_8));
                    }
                }
                
                // Remove from timeline index (need to find the exact key)
                deleteFromTimelineIndex(holderDid, vcId, batch);
                
                // Remove from issuer index
                String issuerDid = vc.getIssuerDid();
                if (issuerDid != null && !issuerDid.isEmpty()) {
                    String issuerKey = issuerDid + INDEX_KEY_SEPARATOR + vcId;
                    batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_ISSUER),
                        issuerKey.getBytes(StandardCharsets.UTF_8));
                }
                
                // Remove from type indexes
                List<String> vcTypes = vc.getType();
                if (vcTypes != null) {
                    for (String type : vcTypes) {
                        if (type != null && !type.isEmpty()) {
                            String typeKey = type + INDEX_KEY_SEPARATOR + vcId;
                            batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_BY_TYPE),
                                typeKey.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }
                
                keyValueFacility.writeBatch(batch);
                log.debug("Deleted VC: {}", vcId);
                return true;
            }
        } catch (Exception e) {
            log.error("Failed to delete VC: {}", vcId, e);
            return false;
        }
    }

    /**
     * Delete from timeline index by scanning for the VC ID.
     */
    private void deleteFromTimelineIndex(String holderDid, String vcId, WriteBatch batch) throws RocksDBException {
        String prefix = holderDid + TIMELINE_KEY_SEPARATOR;
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_VC_TIMELINE)) {
            iterator.seek(prefixBytes);

            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }

                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                // The scan goes through all of the holder's timeline entries and removes only the
                // first entry whose value equals vcId. The iterator sees committed data only.
                if (vcId.equals(value)) {
                    batch.delete(keyValueFacility.getColumnFamilyHandle(CF_VC_TIMELINE),
                        iterator.key());
                    log.debug("Removed timeline entry for VC: {}", vcId);
                    // Stops after the first match. Any other timeline entry with the same VC ID
                    // stays in place.
                    break;
                }

                iterator.next();
            }
        }
    }

    /**
     * Delete all VCs for a given DID.
     *
     * @param holderDid The holder DID
     * @return Number of VCs deleted
     */
    public int deleteAllVCs(String holderDid) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return 0;
        }

        List<String> vcIds = getVCIdsForHolder(holderDid);
        int deletedCount = 0;

        for (String vcId : vcIds) {
            // Each delete is a separate batch, so a failure part way leaves the earlier deletes in
            // place. Only successful deletes are counted.
            if (deleteVC(holderDid, vcId)) {
                deletedCount++;
            }
        }

        log.info("Deleted {} VCs for holder: {}", deletedCount, holderDid);
        return deletedCount;
    }

    /**
     * Clean up old VCs if the holder exceeds the maximum limit.
     */
    private void cleanupOldVCs(String holderDid) {
        List<DidVerifiableCredential> vcs = getVCsByHolder(holderDid);
        if (vcs.size() <= maxVcPerDid) {
            return;
        }

        // Delete oldest VCs (at the end of the list since they're sorted newest first)
        List<DidVerifiableCredential> toDeleteVCs = vcs.subList(maxVcPerDid, vcs.size());

        int deleted = 0;
        for (DidVerifiableCredential vc : toDeleteVCs) {
            if (deleteVC(holderDid, vc.getId())) {
                deleted++;
            }
        }

        if (deleted > 0) {
            log.info("Cleaned up {} old VCs for holder: {} (limit: {})", deleted, holderDid, maxVcPerDid);
        }
    }

    /**
     * Clean up VCs older than the given timestamp.
     *
     * @param holderDid The holder DID
     * @param timestamp The timestamp (VCs created before this will be deleted)
     * @return Number of VCs cleaned up
     */
    public int cleanupVCsOlderThan(String holderDid, long timestamp) {
        if (holderDid == null || holderDid.trim().isEmpty()) {
            return 0;
        }

        List<DidVerifiableCredential> vcs = getVCsByHolder(holderDid);
        int deleted = 0;

        for (DidVerifiableCredential vc : vcs) {
            if (vc.getIssuanceDate() != null) {
                try {
                    // Instant.parse expects an ISO-8601 instant with an offset. VCs with a missing
                    // or unparseable issuance date are kept, not deleted.
                    long vcTime = Instant.parse(vc.getIssuanceDate()).toEpochMilli();
                    if (vcTime < timestamp) {
                        if (deleteVC(holderDid, vc.getId())) {
                            deleted++;
                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to parse date for VC: {}", vc.getId());
                }
            }
        }

        if (deleted > 0) {
            log.info("Cleaned up {} VCs older than timestamp {} for holder: {}", deleted, timestamp, holderDid);
        }
        return deleted;
    }

    /**
     * Clean up expired VCs for a given holder.
     *
     * @param holderDid The holder DID
     * @return Number of VCs cleaned up
     */
    public int cleanupExpiredVCs(String holderDid) {
        // There is no null or blank check here. getVCsByHolder returns an empty list for those,
        // giving 0.
        List<DidVerifiableCredential> expiredVCs = getVCsByHolder(holderDid).stream()
                .filter(vc -> vc != null && vc.isExpired())
                .collect(Collectors.toList());

        int deleted = 0;
        for (DidVerifiableCredential vc : expiredVCs) {
            if (deleteVC(holderDid, vc.getId())) {
                deleted++;
            }
        }

        if (deleted > 0) {
            log.info("Cleaned up {} expired VCs for holder: {}", deleted, holderDid);
        }
        return deleted;
    }

    /**
     * Get total number of stored VCs.
     */
    public long getTotalVCCount() {
        // This is an estimate from the store, not an exact count.
        return keyValueFacility.getApproximateCount(CF_VC_TO_DATA);
    }

    /**
     * Get total number of unique holders with VCs.
     */
    public long getTotalHolderCount() {
        // The holder mapping has one key per holder that has at least one ID.
        return keyValueFacility.getApproximateCount(CF_DID_TO_VC);
    }

    /**
     * Get total number of unique issuers with VCs.
     */
    public long getTotalIssuerCount() {
        // The issuer index has one key per issuer and VC pair, so this estimates index entries
        // rather than distinct issuers.
        return keyValueFacility.getApproximateCount(CF_VC_BY_ISSUER);
    }

    /**
     * Get total number of unique VC types.
     */
    public long getTotalTypeCount() {
        // The type index has one key per type and VC pair, so this estimates index entries rather
        // than distinct types.
        return keyValueFacility.getApproximateCount(CF_VC_BY_TYPE);
    }

    /**
     * Get VC count for a specific holder.
     */
    public int getVCCountForHolder(String holderDid) {
        return getVCIdsForHolder(holderDid).size();
    }

    /**
     * Get statistics information.
     */
    public Map<String, Object> getStatistics() {
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("maxVcPerDid", maxVcPerDid);
        stats.put("autoCleanupExpired", autoCleanupExpired);
        stats.put("totalVCs", getTotalVCCount());
        stats.put("totalHolders", getTotalHolderCount());
        stats.put("totalIssuers", getTotalIssuerCount());
        stats.put("totalTypes", getTotalTypeCount());
        return stats;
    }

    /**
     * Extract timestamp from VC for indexing.
     */
    private long getTimestampFromVC(DidVerifiableCredential vc) {
        if (vc.getIssuanceDate() != null) {
            try {
                // Epoch milliseconds are used as the timeline timestamp.
                return Instant.parse(vc.getIssuanceDate()).toEpochMilli();
            } catch (Exception e) {
                log.warn("Failed to parse issuance date for VC: {}", vc.getId());
            }
        }
        // Default to current time if no issuance date
        return System.currentTimeMillis();
    }
}
