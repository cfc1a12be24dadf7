package top.oblabex.core.widget.mapper;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.enums.DidRocksDBMode;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.storage.RdbDidCidMappingStorage;

/**
 * CID和DID之间的映射器
 * <p>
 *  - DID在存储前会被转换为IPFS方法的DID。
 *  - 支持查询DID最新的CID。
 *  - 支持根据CID查询DID。
 */
@Slf4j
public class DidCidMapper {

    private final RdbDidCidMappingStorage mappingService;

    public DidCidMapper(DidRocksDBMode rocksDBMode) {
        mappingService = new RdbDidCidMappingStorage(rocksDBMode);
    }

    /**
     * Register a mapping from the given CID to the given DID.
     *
     * <p>This method stores a mapping between the given CID and the IPFS form of the provided DID.
     *
     * @param cid      the CID to register; cannot be null or empty
     * @param shortDid the DID to register; cannot be null or empty and must be valid as a short
     *                 DID
     * @return true if the mapping is registered successfully, false otherwise
     */
    public boolean register(String cid, String shortDid) {
        // The CID is checked first, so a blank CID returns false before the DID is looked at.
        if (cid == null || cid.trim().isEmpty()) {
            log.warn("CID is null or empty, cannot register mapping");
            return false;
        }
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("DID is null or empty, cannot register mapping");
            return false;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }
        
        if (mappingService != null) {
            try {
                // The mapping is stored under the IPFS-method form of the DID, not the DID as
                // given. resolveCid converts the same way, so both sides agree on the key.
                DidIdentity didIdentityIpfs = DidIdentity.parseFrom(shortDid)
                        .newIdentityOfKeyParamType(DidMethod.IPFS);
                String shortDidIpfs = didIdentityIpfs.toShortDidString();
                log.info("Converted the given DID[{}] into IPFS one[{}] when registering it", shortDid, shortDidIpfs);
                mappingService.putMapping(cid, shortDidIpfs);
                log.info("Registered the mapping between CID[{}] and IPFS DID[{}]", cid, shortDidIpfs);
                return true;
            } catch (Exception ex) {
                log.error("Failed to register CID mapping: {} -> {}", cid, shortDid, ex);
                return false;
            }
        } else {
            log.warn("Not available RdbDidCidMappingService when registering it!");
            return false;
        }
    }

    /**
     * Resolve the CID by the given DID.
     *
     * @param shortDid The DID to resolve.
     * @return the latest CID registered with the IPFS form of the given DID, or null if not found.
     */
    public String resolveCid(String shortDid) {
        if (shortDid == null || shortDid.trim().isEmpty()) {
            log.warn("Null or empty DID string when resolving it!");
            return null;
        }
        if (!DidIdentity.isShortDid(shortDid)) {
            throw new OblaBexException("Illegal short DID: " + shortDid);
        }

        String cid = null;
        // Unlike register, there is no try/catch here, so parse, conversion or storage exceptions
        // reach the caller.
        if (mappingService != null) {
            DidIdentity didIdentityIpfs = DidIdentity.parseFrom(shortDid)
                    .newIdentityOfKeyParamType(DidMethod.IPFS);
            String shortDidIpfs = didIdentityIpfs.toShortDidString();
            log.info("Converted the given DID[{}] into IPFS one[{}] when resolving it", shortDid, shortDidIpfs);
            cid = mappingService.getLatestCid(shortDidIpfs);
            log.info("Resolved CID[{}] by IPFS DID[{}]", cid, shortDidIpfs);
        } else {
            log.warn("Not available RdbDidCidMappingService when resolving RID!");
        }
        // A null CID is logged both when nothing is registered and when storage is unavailable.
        log.info("Resolved CID[{}] by the DID[{}]", cid, shortDid);
        return cid;
    }

    /**
     * Resolves the DID from the given CID.
     *
     * <p>This method retrieves the DID associated with the given CID from the storage.
     *
     * @param cid the CID to resolve; cannot be null or empty
     * @return the DID associated with the given CID, or null if not found
     */
    public String resolveDid(String cid) {
        if (cid == null || cid.trim().isEmpty()) {
            log.warn("Null or empty CID string when resolving it!");
            return null;
        }

        if (mappingService != null) {
            // The returned DID is the IPFS-method form that register stored, not the DID
            // originally passed to register. Storage exceptions reach the caller.
            return mappingService.getDid(cid);
        } else {
            log.warn("Not available RdbDidCidMappingService when resolving CID!");
            return null;
        }
    }

}
