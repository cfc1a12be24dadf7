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

/**
 * The Certifier side API.
 *
 */
@Slf4j
public class DidCertifierSide {
    /**
     * Each instance owns its own card and wallet centers, created along with it.
     */
    private final DidCardCenter cardCenter = new DidCardCenter();
    private final DidWalletCenter walletCenter = new DidWalletCenter();

    /**
     * Find the card of Holder by RID
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findHolderCard(String ridIdentifier) {
        // The factory method fixes the role, so the same ridIdentifier gives a Holder identity
        // here and a Certifier identity in myCard.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find the card of Relying Party by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findRelyingerCard(String ridIdentifier) {
        // The Relying Party role is chosen here; the lookup itself is the same queryCard call used
        // for every role.
        RidIdentity ridIdentity = RidIdentity.newRelyingerIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find my card by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard myCard(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find my wallet by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Wallet of DS and KA which can be got from the DID Wallet.
     **/
    public DidWallet myWallet(String ridIdentifier) {
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);

        // These key IDs and the method are the same literals that regUpdateWallet registers with;
        // changing them in one place only makes the query and the registration disagree.
        String signatureKeyId = "DsmKeyId";
        String agreementKeyId = "KasKeyId";
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.queryWallet(ridIdentity, signatureKeyId, agreementKeyId, method);
    }

    /**
     * Register my wallet by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Wallet of DS and KA which can be got from the DID Wallet.
     **/
    public DidWallet regUpdateWallet(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);

        // The signature key uses Ed25519 and the agreement key uses X25519, each paired with its
        // own key ID below.
        CryptographicAlgorithm signatureAlgorithm = CryptographicAlgorithm.EdDSA_Ed25519;
        String signatureKeyId = "DsmKeyId";
        CryptographicAlgorithm agreementAlgorithm = CryptographicAlgorithm.ECDH_X25519;
        String agreementKeyId = "KasKeyId";
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.regUpdateWallet(ridIdentity, signatureAlgorithm, signatureKeyId,
                agreementAlgorithm, agreementKeyId, method);
    }

    /**
     * Register or update the CID URI string of Subject's DID based on IPFS by
     * Certifier.
     *
     * @param cid      the CID URI string of DID document stored in IPFS Server.
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @return register result, true or false.
     */
    public boolean registerCidByDid(String cid, String shortDid) {
        // This is a plain pass-through; the result comes straight from the wallet center.
        return this.walletCenter.registerCidByDid(cid, shortDid);
    }

    /**
     * Find the CID URI string of Subject's DID based on IPFS by Certifier.
     *
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @return the CID URI string of DID document stored in IPFS Server.
     */
    public String findCidByDid(String shortDid) {
        return this.walletCenter.findCidByDid(shortDid);
    }
}
