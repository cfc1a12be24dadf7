/*
 * Acts for a verifier by tagging a real-world identifier with a role and forwarding it to a card
 * center or wallet center, both created per instance. It can look up the cards of holders,
 * certifiers, issuers, relying parties and itself, query and register its own wallet, and map CIDs
 * to short DIDs. Its own card and both wallet calls use the verifier role, and its wallet calls
 * use a fixed IPFS method. It offers no service editing.
 */
package top.oblabex.core.side;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.side.wallet.DidCardCenter;
import top.oblabex.core.side.wallet.DidWalletCenter;

@Slf4j
public class DidVerifierSide {

    /**
     * Serves all five card lookups; only the role factory differs between them.
     */
    private final DidCardCenter cardCenter;
    private final DidWalletCenter walletCenter;

    public DidVerifierSide() {
        this.cardCenter = new DidCardCenter();
        this.walletCenter = new DidWalletCenter();
    }


    // ------ DID Card ------

    /**
     * 查询持证方卡片，即持证方的数字身份“名片”.
     *
     * @param ridIdentifier 持证方的现实身份ID
     * @return 返回持证方的卡片信息
     */
    public DidCard findHolderCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }

    /**
     * 查询认证方卡片，即认证方的数字身份“名片”.
     *
     * @param ridIdentifier 认证方的现实身份ID
     * @return 返回认证方的卡片信息
     */
    public DidCard findCertifierCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }

    /**
     * Issuer and relying-party lookups exist on this side only. The chosen factory sets which kind
     * of identity the card center resolves.
     */
    public DidCard findIssuerCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newIssuerIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }

    public DidCard findRelyingerCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }

    /**
     * 查询自己的卡片，即当前实体的数字身份“名片”.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回自己的卡片信息
     */
    public DidCard myCard(String ridIdentifier) {
        // myCard, myWallet and regUpdateWallet all use the verifier role, so they address the same
        // identity.
        RidIdentity ridIdentity = RidIdentity.newVerifierIdentity(ridIdentifier);
        return cardCenter.queryCard(ridIdentity);
    }


    // ------ DID Wallet ------

    /**
     * 查询自己的钱包.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回自己的钱包
     */
    public DidWallet myWallet(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newVerifierIdentity(ridIdentifier);
        // These literals and the IPFS method match those in regUpdateWallet and must stay in step
        // with them.
        String signatureKeyId = "DsmKeyId";
        String agreementKeyId = "KasKeyId";
        DidMethod method = DidMethod.IPFS;
        return walletCenter.queryWallet(ridIdentity, signatureKeyId, agreementKeyId, method);
    }

    /**
     * 注册&更新自己的DID钱包.
     *
     * @param ridIdentifier 自己的现实身份ID
     * @return 返回注册成功后保存的新DID钱包
     */
    public DidWallet regUpdateWallet(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newVerifierIdentity(ridIdentifier);

        // Algorithms are supplied only when registering; the query passes key ids alone.
        CryptographicAlgorithm signatureAlgorithm = CryptographicAlgorithm.EdDSA_Ed25519;
        String signatureKeyId = "DsmKeyId";
        CryptographicAlgorithm agreementAlgorithm = CryptographicAlgorithm.ECDH_X25519;
        String agreementKeyId = "KasKeyId";

        DidMethod method = DidMethod.IPFS;

        return walletCenter.regUpdateWallet(ridIdentity, signatureAlgorithm, signatureKeyId, agreementAlgorithm, agreementKeyId, method);
    }

    /**
     * Forwards the CID and short DID without any role tagging.
     */
    public boolean registerCidByDid(String cid, String shortDid) {
        return walletCenter.registerCidByDid(cid, shortDid);
    }

    public String findCidByDid(String shortDid) {
        return walletCenter.findCidByDid(shortDid);
    }
}
