package top.oblabex.core.widget.mapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.storage.RdbDidVCMappingStorage;

/**
 * VC 和 DID 之间的映射器
 */
@Slf4j
public class DidVCMapper {

    private final RdbDidVCMappingStorage mappingStorage;

    /**
     * Each mapper builds its own storage object for the given RocksDB mode, and it is never
     * replaced afterwards.
     */
    public DidVCMapper(DidRocksDBMode rocksDBMode) {
        mappingStorage = new RdbDidVCMappingStorage(rocksDBMode);
    }

    /**
     * Put a VC to the mapping between a DID and a {@link DidVerifiableCredential}.
     *
     * <p>This method stores a mapping between the given DID and the provided credential.
     *
     * @param shortDid the DID to put; cannot be null or empty and must be valid as a short DID
     * @param credential  the credential to put; cannot be null
     * @return true if the mapping is put successfully, false otherwise
     */
    public boolean putVC(String shortDid, DidVerifiableCredential credential) {
        // The credential is checked before the DID, so a null credential with a malformed DID
        // returns false instead of throwing.
        if (credential == null) {
            log.warn("Credential is null, cannot put mapping");
            return false;
        }
        
        // A null or blank DID returns false, while a non-blank DID in the wrong format throws
        // OblaBexException. The untrimmed value is what gets validated and stored.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot put mapping");
            return false;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        
        if (mappingStorage != null) {
            // Storage exceptions are logged and turned into false, so only the format check can
            // make this method throw.
            try {
                boolean stored = mappingStorage.putVC(shortDid, credential);
                log.info("Put the mapping between DID[{}] and VC[{}]", shortDid, credential.getId());
                return stored;
            } catch (Exception ex) {
                log.error("Failed to put DID->VC mapping: {} -> {}", shortDid, credential.getId(), ex);
                return false;
            }
        } else {
            log.warn("Not available RdbDidVCMappingStorage when putting DID->VC!");
            return false;
        }
    }

    /**
     * List VC by the DID.
     *
     * <p>This method retrieves a list of VCs by the DID.
     *
     * @param shortDid the DID to list VC; cannot be null or empty and must be valid as a short
     *                 DID
     * @return list of credential corresponding to the DID, or null if not found
     */
    public List<DidVerifiableCredential> listVCsByDid(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by list");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        List<DidVerifiableCredential> list = null;
        if (mappingStorage != null) {
            try {
                // The DID is looked up as the holder of the credentials. A null result can mean a
                // blank DID, a storage exception, or a null from storage.
                list = mappingStorage.getVCsByHolder(shortDid);
                log.info("Gets {} VC records by the DID[{}].", list != null ? list.size() : 0, shortDid);
            } catch (Exception ex) {
                log.error("Failed to get VC records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidVCMappingStorage when getting it by list!");
        }
        
        return list;
    }

    /**
     * List recent VC by the DID.
     *
     * <p>This method retrieves a list of recent VCs by the DID.
     *
     * @param shortDid the DID to list VC; cannot be null or empty and must be valid as a short
     *                 DID
     * @param limit    the limit of the list to return
     * @return list of credential corresponding to the DID, or null if not found
     */
    public List<DidVerifiableCredential> listRecentVCsByDid(String shortDid, int limit) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by recent list!");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        // limit has no range check here, unlike listRecentARsByDid, which rejects negatives. Any
        // int, including negatives and 0, goes straight to storage.
        List<DidVerifiableCredential> list = null;
        if (mappingStorage != null) {
            try {
                list = mappingStorage.getRecentVCs(shortDid, limit);
                log.info("Gets {} recent VC records by the DID[{}] and limit[{}].",
                        list != null ? list.size() : 0, shortDid, limit);
            } catch (Exception ex) {
                log.error("Failed to get VC records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidVCMappingStorage when getting it by recent list!");
        }
        
        return list;
    }

    /**
     * Page VC list by the DID.
     *
     * <p>This method retrieves a list of VCs by page by the DID.
     *
     * @param shortDid the DID to list VC; cannot be null or empty and must be valid as a short
     *                 DID
     * @param pageNo      the page number to retrieve
     * @param pageSize    the number of records per page
     * @return page result containing credential corresponding to the DID, or null if not found
     */
    public PageResult<DidVerifiableCredential> pageVCsByDid(String shortDid, int pageNo, int pageSize) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by pagination!");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        PageResult<DidVerifiableCredential> pageResult = null;
        if (mappingStorage != null) {
            try {
                // pageNo and pageSize are forwarded unchecked, so the page base and the handling
                // of bad values are decided by storage. The logged count is 0 when the page or its
                // items are null.
                pageResult = mappingStorage.getVCsByHolder(shortDid, pageNo, pageSize);
                log.info("Gets {} VC records in pagination by the DID[{}], pageNo[{}] and pageSize[{}].",
                        pageResult != null && pageResult.getItems() != null ? pageResult.getItems().size() : 0,
                        shortDid, pageNo, pageSize);
            } catch (Exception ex) {
                log.error("Failed to get VC records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidVCMappingStorage when getting it by pagination!");
        }
        
        return pageResult;
    }
}
