/*
 * Stores DID authentication receipts and reads them and verifiable credentials back, keyed by
 * short DID, through UnifiedMapper. The two put methods return the receipt only when damPutAR
 * reports success and return null otherwise. The list, top and page methods pass their arguments
 * straight to the mapper without checks.
 */
package top.oblabex.core.module;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidVerifiableCredential;
import top.oblabex.api.vo.PageResult;
import top.oblabex.core.widget.UnifiedMapper;

/// 统一数字身份行为记录器。
///
/// 提供数字身份认证过程中所产生的行为记录功能，包括认证记录的存储与查询，以及DIDvc的查询。
@Slf4j
public final class UniversalRecorder {
    private final UnifiedMapper unifiedMapper = UnifiedMapper.getInstance();

    public DidAuthReceipt putLoginReceipt(String userShortDid, String nonce, String issuerShortDid, String target, String keyId, CryptographicAlgorithm keyAlgorithm, String mbMcPublicKey) {
        DidAuthReceipt receipt = DidAuthReceipt.loginReceiptBuilder(issuerShortDid, userShortDid, nonce, target, keyId, keyAlgorithm, mbMcPublicKey).build();
        boolean ret = unifiedMapper.damPutAR(userShortDid, receipt);
        if (ret) {
            return receipt;
        }
        return null;
    }

    /**
     * Returns the same receipt object it was given, unchanged, or null if the mapper refuses to
     * store it.
     */
    public DidAuthReceipt putReceipt(String shortDid, final DidAuthReceipt authReceipt) {
        final boolean ret = unifiedMapper.damPutAR(shortDid, authReceipt);
        if (ret) {
            return authReceipt;
        }
        return null;
    }

    public List<DidAuthReceipt> listARs(final String shortDid) {
        return unifiedMapper.damListARsByDid(shortDid);
    }

    /**
     * The limit is passed through as is, and how zero or negative values are handled is up to
     * damRecentARsByDid.
     */
    public List<DidAuthReceipt> topARs(final String shortDid, final int limit) {
        return unifiedMapper.damRecentARsByDid(shortDid, limit);
    }

    public PageResult<DidAuthReceipt> pageARs(final String shortDid, final int pageNo, final int pageSize) {
        return unifiedMapper.damPageARsByDid(shortDid, pageNo, pageSize);
    }

    public List<DidVerifiableCredential> listVCs(final String shortDid) {
        return unifiedMapper.dvmListVCsByDid(shortDid);
    }

    public List<DidVerifiableCredential> topVCs(final String shortDid, final int limit) {
        return unifiedMapper.dvmRecentVCsByDid(shortDid, limit);
    }

    public PageResult<DidVerifiableCredential> pageVCs(final String shortDid, final int pageNo, final int pageSize) {
        return unifiedMapper.dvmPageVCsByDid(shortDid, pageNo, pageSize);
    }
}
