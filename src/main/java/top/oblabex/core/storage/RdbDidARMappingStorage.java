package top.oblabex.core.storage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.rocksdb.RocksDBException;
import org.rocksdb.RocksIterator;
import org.rocksdb.WriteBatch;

import top.oblabex.api.enums.DIDAuthAction;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.storage.facility.RdbKeyValueFacility;

import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_DID_TO_AR;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_AR_TO_DATA;
import static top.oblabex.core.storage.facility.RdbKeyValueFacility.CF_AR_TIMELINE;

/**
 * Multi-Record DIDs mapping with the receipts by RocksDB.
 *
 * <p> Adopts the following column families:</p>
 * <ul>
 *   <li><code>did_to_ar</code> database maps a DID to its associated receipts
 *   <li><code>ar_to_data</code> database maps receipts (<code>id</code>) to their data
 *   <li><code>ar_timeline</code> database indexes receipts by DID and storage time
 * </ul>
 * 
 * <p>Storage layout (did_to_ar CF):</p>
 * <pre>
 * KEY{did}       -> VALUE{List(ar)[json]}
 * </pre>
 *
 * <p>Storage layout (ar_to_data CF):</p>
 * <pre>
 * KEY{id}       -> VALUE{DidAuthReceipt[json]}
 * </pre>
 *
 * <p>Storage layout (ar_timeline CF):</p>
 * <pre>
 * KEY{did|timestamp|id}       -> VALUE{id}
 * </pre>
 */
@Slf4j
public class RdbDidARMappingStorage {

    /**
     * Shared by key building and by the regex split in the time-range query; changing it makes
     * existing ar_timeline keys unreadable.
     */
    private static final String TIMELINE_KEY_SEPARATOR = "|";
    private static final int DEFAULT_MAX_RECEIPTS_PER_DID = 1000;
    private static final int MAX_PAGE_SIZE = 100;

    /**
     * Stored receipts are read back with this same mapper, so its settings fix the on-disk JSON
     * format.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    static {
        OBJECT_MAPPER.registerModule(new JavaTimeModule());
        // Dates are written as ISO-8601 strings, not numbers; the string date comparisons below
        // rely on that.
        OBJECT_MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    }

    private int maxReceiptsPerDid = DEFAULT_MAX_RECEIPTS_PER_DID;

    private final RdbKeyValueFacility keyValueFacility;

    /**
     * Constructs a storage
     *
     * @param rocksDBMode read-only or full-functional mode
     */
    public RdbDidARMappingStorage(DidRocksDBMode rocksDBMode) {
        // A null mode gets the writable instance; only an explicit read-only mode gets the read
        // instance.
        if (rocksDBMode == null || !rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        }
        this.maxReceiptsPerDid = DEFAULT_MAX_RECEIPTS_PER_DID;
        log.info("RdbDidARMappingStorage initialized with default max receipts per DID: {}",
                this.maxReceiptsPerDid);
    }

    /**
     * Constructs a storage
     *
     * @param rocksDBMode        read-only or full-functional mode
     * @param maxReceiptsPerDid max number of receipts to keep per DID
     */
    public RdbDidARMappingStorage(DidRocksDBMode rocksDBMode, int maxReceiptsPerDid) {
        if (rocksDBMode == null || !rocksDBMode.isReadOnly()) {
            this.keyValueFacility = RdbKeyValueFacility.getInstance();
        } else {
            this.keyValueFacility = RdbKeyValueFacility.getReadInstance();
        }
        // Zero or negative limits are raised to 1, so at least one receipt per DID is always kept.
        this.maxReceiptsPerDid = Math.max(1, maxReceiptsPerDid);
        log.info("RdbDidARMappingStorage initialized with given max receipts per DID: {}",
                this.maxReceiptsPerDid);
    }

    /**
     * Sets the maximum number of receipts to keep per DID.
     *
     * @param maxReceiptsPerDid max receipts per DID (must be > 0)
     */
    public void setMaxReceiptsPerDid(int maxReceiptsPerDid) {
        // Same clamp as the constructor: 0 or -5 becomes 1.
        this.maxReceiptsPerDid = Math.max(1, maxReceiptsPerDid);
        log.info("Updated max receipts per DID to: {}", this.maxReceiptsPerDid);
    }

    /**
     * Gets the current maximum number of receipts per DID.
     *
     * @return max receipts per DID
     */
    public int getMaxReceiptsPerDid() {
        return this.maxReceiptsPerDid;
    }

    /**
     * Stores a DID Auth Receipt for the given DID.
     *
     * <p>Maintains up to <b>{@link #maxReceiptsPerDid}</b> most recent receipts per DID.
     * When the limit is exceeded, oldest receipts are automatically removed.</p>
     *
     * <p><strong>Operation is atomic:</strong> all databases are updated in a single batch.</p>
     *
     * @param did Subject DID identifier (<code>{did}</code>), cannot be blank
     * @param receipt DIDAuth receipt to store, cannot be null
     * @return true if stored successfully
     * @throws IllegalArgumentException if did or receipt is null/blank
     */
    public boolean putReceipt(String did, DidAuthReceipt receipt) {
        // These input checks throw; every later failure is caught and reported as false instead.
        if (did == null || did.trim().isEmpty()) {
            throw new IllegalArgumentException("DID cannot be null or empty");
        }
        if (receipt == null) {
            throw new IllegalArgumentException("Receipt cannot be null");
        }

        String receiptId = receipt.getId();
        if (receiptId == null || receiptId.trim().isEmpty()) {
            throw new IllegalArgumentException("Receipt ID cannot be null or empty");
        }

        try {
            String receiptJson = OBJECT_MAPPER.writeValueAsString(receipt);
            // This is the storage time, not the receipt's issuance date, so timeline order and
            // issuance order can differ.
            long timestamp = System.currentTimeMillis();
            // Example: "did:x|1700000000000|r1". Keys sort as bytes, so timeline order matches
            // numeric time only while timestamps keep the same digit count (13 digits for
            // millisecond times in the current era).
            String timelineKey = did + TIMELINE_KEY_SEPARATOR + timestamp + TIMELINE_KEY_SEPARATOR + receiptId;

            // All three column families change together when the batch is written; nothing is
            // visible before that.
            try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
                // Store receipt -> data mapping in ar_to_data CF
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_AR_TO_DATA),
                        receiptId.getBytes(StandardCharsets.UTF_8),
                        receiptJson.getBytes(StandardCharsets.UTF_8));

                // Append receipt ID to did -> receipts mapping in did_to_ar CF
                List<String> existingIds = getReceiptIdsForDid(did);
                // An empty list while one is stored means it could not be read. Writing the new ID
                // alone would drop the DID's other receipt IDs, so the put fails instead.
                if (existingIds.isEmpty() && keyValueFacility.get(CF_DID_TO_AR, did) != null) {
                    throw new IllegalStateException("Unreadable receipt ID list of the DID: " + did);
                }
                // Re-storing an existing ID overwrites its data and leaves the ID list unchanged,
                // but the timeline still gains a second key with the new timestamp.
                if (!existingIds.contains(receiptId)) {
                    existingIds.add(receiptId);
                    String idsJson = OBJECT_MAPPER.writeValueAsString(existingIds);
                    batch.put(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_AR),
                            did.getBytes(StandardCharsets.UTF_8),
                            idsJson.getBytes(StandardCharsets.UTF_8));
                }

                // Add entry to ar_timeline CF for time-ordered queries
                batch.put(keyValueFacility.getColumnFamilyHandle(CF_AR_TIMELINE),
                        timelineKey.getBytes(StandardCharsets.UTF_8),
                        receiptId.getBytes(StandardCharsets.UTF_8));

                keyValueFacility.writeBatch(batch);
                log.debug("Stored auth receipt [{}] for the DID[{}].", receiptId, did);
            }

            // Clean up old receipts if exceeding limit
            cleanupOldReceipts(did);

            return true;
        } catch (Exception e) {
            log.error("Failed to store auth receipt for the DID: " + did, e);
            // Serialization and RocksDB errors are logged and turned into false rather than
            // thrown.
            return false;
        }
    }

    /**
     * Retrieves a DID Auth Receipt by its unique ID.
     *
     * @param receiptId unique receipt identifier (<code>{id}</code>)
     * @return Optional containing the DIDAuth receipt, or empty if not found
     */
    public Optional<DidAuthReceipt> getReceipt(String receiptId) {
        if (receiptId == null || receiptId.trim().isEmpty()) {
            return Optional.empty();
        }

        try {
            String json = keyValueFacility.get(CF_AR_TO_DATA, receiptId);
            if (json == null) {
                return Optional.empty();
            }
            DidAuthReceipt receipt = OBJECT_MAPPER.readValue(json, DidAuthReceipt.class);
            return Optional.of(receipt);
        } catch (Exception e) {
            log.error("Failed to get receipt by ID: " + receiptId, e);
            return Optional.empty();
        }
    }

    /**
     * Retrieves all receipts for a DID, ordered by issuance date (newest first).
     *
     * <p>The list may contain up to <b>{@link #maxReceiptsPerDid}</b> entries.</p>
     *
     * @param did Subject DID identifier
     * @return internal list containing all auth receipts for the DID (newest first),
     *         or an empty list if none found
     */
    public List<DidAuthReceipt> getReceiptsByDid(String did) {
        // Loaded through the did_to_ar mapping and sorted newest first
        // The list is built fresh on each call, so changing it does not affect storage.
        return getAllReceiptsOrdered(did);
    }

    /**
     * Retrieves the most recent receipts for a DID using reverse iteration on ar_timeline.
     *
     * <p>Uses reverse iteration on ar_timeline CF for efficient O(log n + limit) queries.</p>
     *
     * @param did Subject DID identifier<br>
     * @param limit maximum number of receipts to return<br>
     * @return internal list of the most recent receipts, newest first
     */
    public List<DidAuthReceipt> getRecentReceipts(String did, int limit) {
        if (did == null || did.trim().isEmpty() || limit <= 0) {
            return Collections.emptyList();
        }

        List<DidAuthReceipt> recentReceipts = new ArrayList<>();
        String prefix = did + TIMELINE_KEY_SEPARATOR;
        String beyondPrefix = did + TIMELINE_KEY_SEPARATOR + "\uFFFF";
        byte[] beyondKey = beyondPrefix.getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_AR_TIMELINE)) {
            // Seek to just beyond the prefix, then go backward for newest entries
            iterator.seek(beyondKey);
            // The seek landed on the first key past the range, so one step back reaches this DID's
            // newest entry, or a smaller key that the prefix check rejects.
            if (iterator.isValid()) {
                iterator.prev();
            } else {
                // Nothing lies beyond the prefix, so its last entry is the last key
                iterator.seekToLast();
            }
            
            int fetched = 0;
            while (iterator.isValid() && fetched < limit) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                // Leaving the prefix means every entry for this DID has been read.
                if (!key.startsWith(prefix)) {
                    break;
                }
                String receiptId = new String(iterator.value(), StandardCharsets.UTF_8);
                getReceipt(receiptId).ifPresent(recentReceipts::add);
                // Entries whose data is missing still count toward the limit, so fewer than limit
                // receipts may be returned.
                fetched++;
                iterator.prev();
            }
        } catch (Exception e) {
            log.error("Failed to get recent receipts for DID: " + did, e);
            return Collections.emptyList();
        }

        return recentReceipts;
    }

    /**
     * Retrieves receipts for a DID with pagination support.
     *
     * @param did Subject DID identifier
     * @param pageNo page number (1-based)
     * @param pageSize number of items per page (max {@link #MAX_PAGE_SIZE})
     * @return paginated result containing receipts
     */
    public PageResult<DidAuthReceipt> getReceiptsByDid(String did, int pageNo, int pageSize) {
        if (did == null || did.trim().isEmpty()) {
            return PageResult.empty();
        }

        // Page number is at least 1 and page size is kept within 1..MAX_PAGE_SIZE; for example,
        // page 0 with size 500 becomes page 1 with size 100.
        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidAuthReceipt> allReceipts = getAllReceiptsOrdered(did);
        int totalCount = allReceipts.size();

        if (totalCount == 0) {
            return PageResult.empty();
        }

        // Example: page 3 of size 20 starts at index 40 and ends at min(60, total).
        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        // The returned page is a view of a list built for this call only.
        List<DidAuthReceipt> pageReceipts = allReceipts.subList(startIndex, endIndex);

        return new PageResult<>(pageReceipts, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Retrieves receipts by action type with pagination support.
     *
     * @param did Subject DID identifier<br>
     * @param action DID auth action to filter by<br>
     * @param pageNo page number (1-based)<br>
     * @param pageSize number of items per page (max {@link #MAX_PAGE_SIZE})<br>
     * @return paginated result containing filtered receipts
     */
    public PageResult<DidAuthReceipt> getReceiptsByAction(String did, DIDAuthAction action, int pageNo, int pageSize) {
        if (did == null || did.trim().isEmpty() || action == null) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidAuthReceipt> allReceipts = getAllReceiptsOrdered(did);
        // The total counts only matching receipts, so paging applies to the filtered list.
        List<DidAuthReceipt> filteredReceipts = allReceipts.stream()
                .filter(r -> r.getAction() == action)
                .collect(Collectors.toList());

        int totalCount = filteredReceipts.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }

        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidAuthReceipt> pageReceipts = filteredReceipts.subList(startIndex, endIndex);

        return new PageResult<>(pageReceipts, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Retrieves receipts by target with pagination support.
     *
     * @param did Subject DID identifier<br>
     * @param target target identifier to filter by<br>
     * @param pageNo page number (1-based)<br>
     * @param pageSize number of items per page (max {@link #MAX_PAGE_SIZE})<br>
     * @return paginated result containing filtered receipts
     */
    public PageResult<DidAuthReceipt> getReceiptsByTarget(String did, String target, int pageNo, int pageSize) {
        if (did == null || did.trim().isEmpty() || target == null) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        List<DidAuthReceipt> allReceipts = getAllReceiptsOrdered(did);
        List<DidAuthReceipt> filteredReceipts = allReceipts.stream()
                .filter(r -> r.getTarget() != null && r.getTarget().equals(target))
                .collect(Collectors.toList());

        int totalCount = filteredReceipts.size();
        if (totalCount == 0) {
            return PageResult.empty();
        }

        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidAuthReceipt> pageReceipts = filteredReceipts.subList(startIndex, endIndex);

        return new PageResult<>(pageReceipts, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Retrieves receipts by time range with pagination support.
     *
     * <p>Uses ar_timeline CF for efficient time-ordered retrieval.</p>
     *
     * @param did Subject DID identifier<br>
     * @param startTime start timestamp (inclusive) in milliseconds<br>
     * @param endTime end timestamp (exclusive) in milliseconds<br>
     * @param pageNo page number (1-based)<br>
     * @param pageSize number of items per page (max {@link #MAX_PAGE_SIZE})<br>
     * @return paginated result containing receipts in time range
     */
    public PageResult<DidAuthReceipt> getReceiptsByTimeRange(String did, long startTime, long endTime, int pageNo, int pageSize) {
        if (did == null || did.trim().isEmpty()) {
            return PageResult.empty();
        }

        int validatedPageNo = Math.max(1, pageNo);
        int validatedPageSize = Math.min(MAX_PAGE_SIZE, Math.max(1, pageSize));

        // The range uses storage time from ar_timeline, while the page order that comes back uses
        // issuance date.
        List<DidAuthReceipt> timeRangeReceipts = queryReceiptsByTimeRange(did, startTime, endTime);
        int totalCount = timeRangeReceipts.size();

        if (totalCount == 0) {
            return PageResult.empty();
        }

        int startIndex = (validatedPageNo - 1) * validatedPageSize;
        if (startIndex >= totalCount) {
            return PageResult.empty();
        }

        int endIndex = Math.min(startIndex + validatedPageSize, totalCount);
        List<DidAuthReceipt> pageReceipts = timeRangeReceipts.subList(startIndex, endIndex);

        return new PageResult<>(pageReceipts, totalCount, validatedPageNo, validatedPageSize);
    }

    /**
     * Internal method to get all receipts for a DID ordered by issuance date (newest first).
     *
     * @param did Subject DID identifier
     * @return list of all receipts ordered by issuance date descending
     */
    private List<DidAuthReceipt> getAllReceiptsOrdered(String did) {
        List<String> receiptIds = getReceiptIdsForDid(did);
        List<DidAuthReceipt> receipts = new ArrayList<>();

        for (String receiptId : receiptIds) {
            getReceipt(receiptId).ifPresent(receipts::add);
        }

        // Sort by issuance date (newest first)
        receipts.sort((a, b) -> {
            // Receipts without an issuance date are placed last.
            if (a.getIssuanceDate() == null && b.getIssuanceDate() == null) {
                return 0;
            }
            if (a.getIssuanceDate() == null) {
                return 1;
            }
            if (b.getIssuanceDate() == null) {
                return -1;
            }
            // Newest first: b.compareTo(a) instead of a.compareTo(b)
            return b.getIssuanceDate().compareTo(a.getIssuanceDate());
        });

        return receipts;
    }

    /**
     * Queries receipts by time range using ar_timeline CF.
     *
     * @param did Subject DID identifier
     * @param startTime start timestamp (inclusive)
     * @param endTime end timestamp (exclusive)
     * @return list of receipts in the time range, newest first
     */
    private List<DidAuthReceipt> queryReceiptsByTimeRange(String did, long startTime, long endTime) {
        List<DidAuthReceipt> result = new ArrayList<>();
        String startPrefix = did + TIMELINE_KEY_SEPARATOR;
        // Seeking to "did|startTime" finds the first entry at or after startTime, provided
        // timestamps share a digit count; for example, startTime 0 starts at the DID's first
        // entry.
        byte[] startKey = (startPrefix + startTime).getBytes(StandardCharsets.UTF_8);

        try (RocksIterator iterator = keyValueFacility.newIterator(CF_AR_TIMELINE)) {
            iterator.seek(startKey);
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(startPrefix)) {
                    break;
                }

                // Extract timestamp from key
                String[] parts = key.split("\\" + TIMELINE_KEY_SEPARATOR);
                if (parts.length >= 2) {
                    try {
                        long timestamp = Long.parseLong(parts[1]);
                        // Keys ascend by timestamp, so the first key at or past endTime ends the
                        // scan; endTime itself is excluded.
                        if (timestamp >= endTime) {
                            break;
                        }
                        String receiptId = new String(iterator.value(), StandardCharsets.UTF_8);
                        getReceipt(receiptId).ifPresent(result::add);
                    } catch (NumberFormatException e) {
                        log.warn("Failed to parse timestamp from key: {}", key);
                    }
                }
                iterator.next();
            }
        } catch (Exception e) {
            // On failure the receipts collected so far are still returned, not an empty list.
            log.error("Failed to query receipts by time range for DID: " + did, e);
        }

        // Sort by issuance date (newest first)
        result.sort((a, b) -> {
            if (a.getIssuanceDate() == null && b.getIssuanceDate() == null) {
                return 0;
            }
            if (a.getIssuanceDate() == null) {
                return 1;
            }
            if (b.getIssuanceDate() == null) {
                return -1;
            }
            return b.getIssuanceDate().compareTo(a.getIssuanceDate());
        });

        return result;
    }


    /**
     * Gets all receipt IDs for a DID, returning an empty list if none exist.
     *
     * @param did Subject DID identifier
     * @return list of receipt IDs for the DID
     */
    private List<String> getReceiptIdsForDid(String did) {
        try {
            String json = keyValueFacility.get(CF_DID_TO_AR, did);
            if (json == null) {
                return new ArrayList<>();
            }
            // Jackson reads a JSON array of strings into a raw List of Strings.
            List<String> ids = OBJECT_MAPPER.readValue(json, List.class);
            // A new list is returned so callers can add and remove freely.
            return new ArrayList<>(ids);
        } catch (Exception e) {
            log.error("Failed to get receipt IDs for DID: " + did, e);
            return new ArrayList<>();
        }
    }

    /**
     * Deletes a specific receipt.
     *
     * <p><strong>Operation is atomic:</strong> all databases are updated in a single batch.</p>
     *
     * @param receiptId unique receipt identifier to delete
     * @return true if deleted successfully
     */
    public boolean deleteReceipt(String receiptId) {
        return deleteReceipt(null, receiptId);
    }

    /**
     * Deletes a specific receipt from the indexes of the DID it was stored under.
     *
     * @param did DID given to putReceipt, or null for the receipt's userDid
     * @param receiptId unique receipt identifier to delete
     * @return true if deleted successfully
     */
    public boolean deleteReceipt(String did, String receiptId) {
        if (receiptId == null || receiptId.trim().isEmpty()) {
            return false;
        }

        try {
            // Get the receipt to find its DID for cleanup
            Optional<DidAuthReceipt> receiptOpt = getReceipt(receiptId);
            if (!receiptOpt.isPresent()) {
                return false;
            }
            // Without a DID, the stored receipt's userDid stands for it. The index entries below are
            // found only if putReceipt used that same DID; with neither, nothing is deleted.
            did = did != null ? did : receiptOpt.get().getUserDid();
            if (did == null) {
                return false;
            }

            try (WriteBatch batch = keyValueFacility.createWriteBatch()) {
                // Delete from ar_to_data CF
                batch.delete(keyValueFacility.getColumnFamilyHandle(CF_AR_TO_DATA),
                        receiptId.getBytes(StandardCharsets.UTF_8));

                // Remove from did_to_ar mapping
                List<String> receiptIds = getReceiptIdsForDid(did);
                if (receiptIds.remove(receiptId)) {
                    String idsJson = OBJECT_MAPPER.writeValueAsString(receiptIds);
                    // An emptied list removes the DID key entirely, so the DID is no longer
                    // counted in getTotalDidCount.
                    if (receiptIds.isEmpty()) {
                        batch.delete(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_AR),
                                did.getBytes(StandardCharsets.UTF_8));
                    } else {
                        batch.put(keyValueFacility.getColumnFamilyHandle(CF_DID_TO_AR),
                                did.getBytes(StandardCharsets.UTF_8),
                                idsJson.getBytes(StandardCharsets.UTF_8));
                    }
                }

                // Remove from ar_timeline index - need to iterate to find the key
                deleteFromTimelineIndex(did, receiptId, batch);

                keyValueFacility.writeBatch(batch);
                log.debug("Deleted receipt: {}", receiptId);
                return true;
            }
        } catch (Exception e) {
            log.error("Failed to delete receipt: " + receiptId, e);
            return false;
        }
    }

    /**
     * Helper to find and delete a receipt from the timeline index.
     */
    private void deleteFromTimelineIndex(String did, String receiptId, WriteBatch batch) throws RocksDBException {
        String prefix = did + TIMELINE_KEY_SEPARATOR;
        byte[] prefixBytes = prefix.getBytes(StandardCharsets.UTF_8);
        
        try (RocksIterator iterator = keyValueFacility.newIterator(CF_AR_TIMELINE)) {
            // Every entry of the receipt is removed, including those a repeated put left.
            iterator.seek(prefixBytes);
            while (iterator.isValid()) {
                String key = new String(iterator.key(), StandardCharsets.UTF_8);
                if (!key.startsWith(prefix)) {
                    break;
                }
                String value = new String(iterator.value(), StandardCharsets.UTF_8);
                if (receiptId.equals(value)) {
                    batch.delete(keyValueFacility.getColumnFamilyHandle(CF_AR_TIMELINE), iterator.key());
                    log.debug("Removed timeline entry for receipt: {}", receiptId);
                }
                iterator.next();
            }
        }
    }

    /**
     * Deletes all receipts for a DID, one receipt at a time.
     *
     * @param did Subject DID identifier<br>
     * @return number of receipts deleted
     */
    public int deleteAllReceipts(String did) {
        if (did == null || did.trim().isEmpty()) {
            return 0;
        }

        // The loop runs over a snapshot of the IDs; each deleteReceipt rewrites the stored list
        // separately.
        List<String> receiptIds = getReceiptIdsForDid(did);
        int deletedCount = 0;

        for (String receiptId : receiptIds) {
            if (deleteReceipt(did, receiptId)) {
                deletedCount++;
            }
        }

        log.info("Deleted {} receipts for DID: {}", deletedCount, did);
        return deletedCount;
    }

    /**
     * Internal method to enforce receipt limit per DID.
     *
     * <p>When a DID has more receipts than {@link #maxReceiptsPerDid},
     * the oldest receipts are automatically removed.</p>
     *
     * @param did Subject DID identifier
     */
    private void cleanupOldReceipts(String did) {
        List<String> receiptIds = getReceiptIdsForDid(did);
        // Nothing is loaded when the DID is at or under the limit.
        if (receiptIds.size() <= maxReceiptsPerDid) {
            return;
        }

        // Load all receipts with their issuance timestamps
        List<ReceiptInfo> receiptInfos = new ArrayList<>();
        for (String receiptId : receiptIds) {
            getReceipt(receiptId).ifPresent(receipt -> {
                // A missing or unparsable issuance date counts as time 0, so such receipts are the
                // first to be trimmed.
                long timestamp = 0;
                if (receipt.getIssuanceDate() != null) {
                    try {
                        timestamp = java.time.Instant.parse(receipt.getIssuanceDate()).toEpochMilli();
                    } catch (Exception e) {
                        log.warn("Failed to parse issuance date for receipt: {}", receiptId);
                    }
                }
                receiptInfos.add(new ReceiptInfo(receiptId, timestamp));
            });
        }

        // Sort by timestamp descending (newest first), so the oldest ones are at the tail
        receiptInfos.sort((a, b) -> Long.compare(b.timestamp, a.timestamp));
        
        // Example: with a limit of 1000 and 1003 loaded receipts, indices 1000..1002, the three
        // oldest, are deleted.
        List<ReceiptInfo> toDeleteInfos = receiptInfos.subList(maxReceiptsPerDid, receiptInfos.size());

        int deleted = 0;
        for (ReceiptInfo info : toDeleteInfos) {
            // Each deletion commits in its own batch, so a failure leaves the earlier deletions in
            // place.
            if (deleteReceipt(did, info.receiptId)) {
                deleted++;
            }
        }

        if (deleted > 0) {
            log.info("Cleaned up {} old receipts for DID: {} (limit: {})",
                    deleted, did, maxReceiptsPerDid);
        }
    }

    /**
     * Removes receipts older than the specified timestamp for a DID.
     *
     * @param did Subject DID identifier<br>
     * @param timestamp milliseconds since epoch<br>
     * @return number of receipts removed<br>
     */
    public int cleanupReceiptsOlderThan(String did, long timestamp) {
        if (did == null || did.trim().isEmpty()) {
            return 0;
        }

        // Age is judged by issuance date, not storage time; receipts without a date are never
        // removed here.
        List<DidAuthReceipt> receipts = getReceiptsByDid(did);
        int deleted = 0;

        for (DidAuthReceipt receipt : receipts) {
            if (receipt.getIssuanceDate() != null) {
                try {
                    long receiptTime = java.time.Instant.parse(receipt.getIssuanceDate()).toEpochMilli();
                    // The comparison is strictly older; a receipt issued exactly at the timestamp
                    // is kept.
                    if (receiptTime < timestamp) {
                        if (deleteReceipt(did, receipt.getId())) {
                            deleted++;
                        }
                    }
                } catch (Exception e) {
                    log.warn("Failed to parse date for receipt: {}", receipt.getId());
                }
            }
        }

        if (deleted > 0) {
            log.info("Cleaned up {} receipts older than timestamp {} for DID: {}",
                    deleted, timestamp, did);
        }

        return deleted;
    }

    /**
     * Gets total number of receipts in the ar_to_data CF.
     * This count is approximate and may not be strongly consistent due to RocksDB's
     * multi-memtable structure. Refer to the RocksDB Behaviour for details.
     *
     * @return total receipt count
     */
    public long getTotalReceiptCount() {
        return keyValueFacility.getApproximateCount(CF_AR_TO_DATA);
    }

    /**
     * Gets total number of DIDs with receipts.
     * This count is approximate and may not be strongly consistent due to RocksDB's
     * multi-memtable structure. Refer to the RocksDB Behaviour for details.
     *
     * @return total DID count
     */
    public long getTotalDidCount() {
        return keyValueFacility.getApproximateCount(CF_DID_TO_AR);
    }

    /**
     * Counts receipts for a specific DID.
     *
     * @param did Subject DID identifier<br>
     * @return number of receipts for the DID
     */
    public int getReceiptCountForDid(String did) {
        // This counts IDs in the did_to_ar list, not receipts that can actually be loaded.
        return getReceiptIdsForDid(did).size();
    }

    /**
     * Gets statistics about receipt storage<br>
     * This count is approximate and may not be strongly consistent due to RocksDB's
     * multi-memtable structure. Refer to the RocksDB Behaviour for details.
     *
     * @return map containing statistics (maxReceiptsPerDid, totalReceipts, totalDidsWithReceipts)<br>
     */
    public Map<String, Object> getStatistics() {
        // A LinkedHashMap keeps the statistics in insertion order for output.
        Map<String, Object> stats = new java.util.LinkedHashMap<>();
        stats.put("maxReceiptsPerDid", this.maxReceiptsPerDid);
        stats.put("totalReceipts", getTotalReceiptCount());
        stats.put("totalDidsWithReceipts", getTotalDidCount());
        return stats;
    }

    /**
     * Helper class to hold receipt ID and timestamp for sorting.
     */
    private static class ReceiptInfo {
        final String receiptId;
        final long timestamp;

        ReceiptInfo(String receiptId, long timestamp) {
            this.receiptId = receiptId;
            this.timestamp = timestamp;
        }
    }
}
