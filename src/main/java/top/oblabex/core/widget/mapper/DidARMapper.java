package top.oblabex.core.widget.mapper;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.storage.RdbDidARMappingStorage;

/**
 * AR 和 DID 之间的映射器
 */
@Slf4j
public class DidARMapper {

    private final RdbDidARMappingStorage mappingStorage;

    /**
     * Each mapper builds its own storage object for the given RocksDB mode, and it is never
     * replaced afterwards.
     */
    public DidARMapper(DidRocksDBMode rocksDBMode) {
        mappingStorage = new RdbDidARMappingStorage(rocksDBMode);
    }

    /**
     * Put an AR to the mapping between a DID and {@link DidAuthReceipt}
     *
     * <p>This method stores a mapping between the given DID and the provided AuthReceipt.
     *
     * @param shortDid the DID to put; cannot be null or empty and must be valid as a short DID
     * @param receipt  the AuthReceipt to put; cannot be null
     * @return true if the mapping is put successfully, false otherwise
     */
    public boolean putAR(String shortDid, DidAuthReceipt receipt) {
        // The receipt is checked before the DID, so a null receipt with a malformed DID returns
        // false instead of throwing.
        if (receipt == null) {
            log.warn("Receipt is null, cannot put mapping");
            return false;
        }
        
        // A null or blank DID is a soft failure that returns false. A non-blank DID that fails the
        // short-DID format throws OblaBexException instead. Trimming is only for this test; the
        // untrimmed value is what gets validated and stored.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot put mapping");
            return false;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        
        if (mappingStorage != null) {
            // Storage exceptions are logged and turned into false, so only the format check above
            // can make this method throw.
            try {
                boolean stored = mappingStorage.putReceipt(shortDid, receipt);
                log.info("Put the mapping between DID[{}] and AR[{}]", shortDid, receipt.getId());
                return stored;
            } catch (Exception ex) {
                log.error("Failed to put DID->AR mapping: {} -> {}", shortDid, receipt.getId(), ex);
                return false;
            }
        } else {
            log.warn("Not available RdbDidARMappingStorage when putting DID->AR!");
            return false;
        }
    }

    /**
     * List AR by the DID.
     *
     * <p>This method retrieves a list of AuthReceipt by the DID.
     *
     * @param shortDid the DID to list AR; cannot be null or empty and must be valid as a short
     *                 DID
     * @return list of AuthReceipt corresponding to the DID, or null if not found
     */
    public List<DidAuthReceipt> listARsByDid(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by list");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        // A null result can mean a blank DID, a storage exception, or a null from storage. Callers
        // cannot tell these apart from the return value.
        List<DidAuthReceipt> list = null;
        if (mappingStorage != null) {
            try {
                list = mappingStorage.getReceiptsByDid(shortDid);
                // The count logs as 0 when storage hands back null.
                log.info("Gets {} AR records by the DID[{}].", list != null ? list.size() : 0, shortDid);
            } catch (Exception ex) {
                log.error("Failed to get AR records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidARMappingStorage when getting it by list!");
        }
        
        return list;
    }

    /**
     * List recent AR by the DID.
     *
     * <p>This method retrieves a list of recent AuthReceipt by the DID.
     *
     * @param shortDid the DID to list AR; cannot be null or empty and must be valid as a short
     *                 DID
     * @param limit    the limit of the list to return; cannot be negative
     * @return list of AuthReceipt corresponding to the DID, or null if not found
     */
    public List<DidAuthReceipt> listRecentARsByDid(String shortDid, int limit) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by recent list");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        // This is checked after the DID, so a blank DID with a negative limit still returns null.
        // A limit of 0 passes and is sent to storage.
        if (limit < 0) {
            throw new OblaBexException("Invalid limit: " + limit);
        }

        List<DidAuthReceipt> list = null;
        if (mappingStorage != null) {
            try {
                list = mappingStorage.getRecentReceipts(shortDid, limit);
                log.info("Gets {} recent AR records by the DID[{}] and limit[{}].",
                        list != null ? list.size() : 0, shortDid, limit);
            } catch (Exception ex) {
                log.error("Failed to get AR records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidARMappingStorage when getting it by recent list!");
        }
        
        return list;
    }

    /**
     * Page AR list by the DID.
     *
     * <p>This method retrieves a list of AuthReceipt by page by the DID.
     *
     * @param shortDid the DID to list AR; cannot be null or empty and must be valid as a short
     *                 DID
     * @param pageNo      the page number to retrieve
     * @param pageSize    the number of records per page
     *
     * @return page result containing AuthReceipt corresponding to the DID, or null if not found
     */
    public PageResult<DidAuthReceipt> pageARsByDid(String shortDid, int pageNo, int pageSize) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot get mapping by pagination");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        PageResult<DidAuthReceipt> pageResult = null;
        if (mappingStorage != null) {
            try {
                // pageNo and pageSize are forwarded unchecked. Whether pages start at 0 or 1, and
                // how bad values behave, is decided by storage.
                pageResult = mappingStorage.getReceiptsByDid(shortDid, pageNo, pageSize);
                log.info("Gets {} AR records in pagination by the DID[{}], pageNo[{}] and pageSize[{}].",
                        pageResult != null && pageResult.getItems() != null ? pageResult.getItems().size() : 0,
                        shortDid, pageNo, pageSize);
            } catch (Exception ex) {
                log.error("Failed to get AR records by the DID: {} -> {}", shortDid, shortDid, ex);
                return null;
            }
        } else {
            log.warn("Not available RdbDidARMappingStorage when getting it by pagination!");
        }
        
        return pageResult;
    }
}
