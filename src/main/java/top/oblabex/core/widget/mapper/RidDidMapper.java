package top.oblabex.core.widget.mapper;

import java.util.Collections;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.storage.RdbRidDidMappingStorage;

/**
 * <p>RidDidMapper: RID ↔ DID mapping expert</p>
 * <p>To provide services of {@link top.oblabex.core.storage.RdbRidDidMappingStorage}.</p>
 */
@Slf4j
public class RidDidMapper {

    private final RdbRidDidMappingStorage mappingService;

    /**
     * Constructor with RocksDB mode selection
     *
     * @param rocksDBMode RocksDB mode
     */
    public RidDidMapper(DidRocksDBMode rocksDBMode) {
        // Each mapper builds its own storage for the given RocksDB mode; the mapper only checks
        // input and forwards calls to it.
        this.mappingService = new RdbRidDidMappingStorage(rocksDBMode);
    }

    /**
     * Register RID → DID mapping
     *
     * @param rid       Resource ID
     * @param shortDid  Short DID
     * @return true if successful
     */
    public boolean register(String rid, String shortDid) {
        // A whitespace-only RID counts as empty, but only for this test: the untrimmed original is
        // what gets passed to storage.
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("RID is null or empty, cannot register mapping");
            return false;
        }

        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot register mapping");
            return false;
        }

        // Blank input returns false, but a non-blank value that is not a short DID throws
        // OblaBexException, so callers must handle both outcomes. The blank checks run first, so
        // null never reaches isShortDid.
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        if (mappingService != null) {
            try {
                mappingService.putMapping(rid, shortDid);
                log.info("Registered the mapping between RID[{}] and DID[{}]", rid, shortDid);
                return true;
            } catch (Exception e) {
                log.error("Failed to register RID mapping: {} -> {}", rid, shortDid, e);
                return false;
            }
        }

        log.warn("Not available RidDidMappingService when registering it!");
        return false;
    }

    /**
     * Resolve DID from RID
     *
     * @param rid
     * @return
     */
    public String resolveDid(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when resolving it!");
            return null;
        }

        if (mappingService != null) {
            // The RID is forwarded unchecked apart from the blank test; the DID returned is
            // whatever storage holds for it.
            return mappingService.getDidByRid(rid);
        }

        log.warn("Not available RidDidMappingService when resolving RID!");
        return null;
    }

    /**
     * Resolve primary RID from short DID
     *
     * @param shortDid
     * @return
     */
    public String resolveRid(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when resolving it!");
            return null;
        }

        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        if (mappingService != null) {
            // Only the primary RID is returned; use resolveRids for every RID mapped to this DID.
            return mappingService.getPrimaryRidByDid(shortDid);
        }

        log.warn("Not available RidDidMappingService when resolving DID!");
        return null;
    }

    /**
     * Resolve all RIDs by short DID
     *
     * @param shortDid
     * @return
     */
    public List<String> resolveRids(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when resolving by batch it!");
            // An empty immutable list, not null, is returned on blank input or missing storage, so
            // callers can iterate without a null check.
            return Collections.emptyList();
        }

        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        if (mappingService != null) {
            return mappingService.getRidsByDid(shortDid);
        }

        log.warn("Not available RidDidMappingService when resolving DIDs!");
        return Collections.emptyList();
    }

    /**
     * Check if that RID mapping exists
     *
     * @param rid
     * @return true if exists
     */
    public boolean hasMapping(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when determining it!");
            return false;
        }

        if (mappingService != null) {
            return mappingService.containsRid(rid);
        }
        log.warn("Not available RidDidMappingService when determining it!");
        return false;
    }

    /**
     * Delete the mapping of the specific RID.
     *
     * @param rid
     * @return true if successful
     */
    public boolean deleteMapping(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when deleting it!");
            return false;
        }

        if (mappingService != null) {
            return mappingService.deleteMapping(rid);
        }
        log.warn("Not available RidDidMappingService when deleting it!");
        return false;
    }

    /**
     * Update RID status
     *
     * @param rid    RID
     * @param status Status value: active, revoked, suspended
     * @return true if successful
     */
    public boolean updateStatus(String rid, String status) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when updating its status!");
            return false;
        }

        // Only null is rejected: an empty string or a value outside active, revoked and suspended
        // is forwarded to storage as-is.
        if (status == null) {
            log.warn("Null status when updating its status!");
            return false;
        }

        if (mappingService != null) {
            return mappingService.updateRidStatus(rid, status);
        }

        log.warn("Not available RidDidMappingService when updating its status!");
        return false;
    }

    /**
     * Check if RID is active
     *
     * @param rid
     * @return true if active
     */
    public boolean isActive(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when determining its active!");
            return false;
        }

        if (mappingService != null) {
            return mappingService.isRidActive(rid);
        }

        log.warn("Not available RidDidMappingService when updating its active!");
        return false;
    }

    /**
     * Revoke RID
     *
     * @param rid
     * @return true if successful
     */
    public boolean revoke(String rid) {
        // Goes through updateStatus, so a blank RID gives false rather than an exception.
        return updateStatus(rid, RdbRidDidMappingStorage.RID_STATUS_REVOKED);
    }

    /**
     * Suspend RID
     *
     * @param rid
     * @return true if successful
     */
    public boolean suspend(String rid) {
        return updateStatus(rid, RdbRidDidMappingStorage.RID_STATUS_SUSPENDED);
    }

    /**
     * Activate RID
     *
     * @param rid
     * @return true if successful
     */
    public boolean activate(String rid) {
        return updateStatus(rid, RdbRidDidMappingStorage.RID_STATUS_ACTIVE);
    }

    /**
     * Get metadata for specific RID
     *
     * @param rid
     * @return
     */
    public RdbRidDidMappingStorage.RidMetadata getMetadata(String rid) {
        if (rid == null || rid.trim().isEmpty()) {
            log.warn("Null or empty RID string when getting its metadata!");
            return null;
        }

        if (mappingService != null) {
            return mappingService.getRidMetadata(rid);
        }

        // Absent storage yields null without a warning, unlike the other lookups.
        return null;
    }

    /**
     * Get total number of mappings
     *
     * @return number of mappings
     */
    public long getTotalMappings() {
        if (mappingService != null) {
            return mappingService.getTotalMappings();
        }

        // 0 also when storage is absent, so a zero count alone does not prove the store is empty.
        return 0;
    }

}
