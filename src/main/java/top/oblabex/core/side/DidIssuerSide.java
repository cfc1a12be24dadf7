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
 * The Issuer side API.
 *
 */
@Slf4j
public class DidIssuerSide {
    /**
     * Each Issuer side instance owns its own card and wallet centers, created along with it.
     */
    private final DidCardCenter cardCenter = new DidCardCenter();
    private final DidWalletCenter walletCenter = new DidWalletCenter();

    /**
     * Find the card of Holder by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findHolderCard(String ridIdentifier) {
        // The factory method fixes the role of the looked-up party; here the same ridIdentifier is
        // treated as a Holder.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find the card of Certifier by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findCertifierCard(String ridIdentifier) {
        // The same ridIdentifier is treated as a Certifier here.
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find the card of Verifier by RID.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findVerifierCard(String ridIdentifier) {
        // The same ridIdentifier is treated as a Verifier here.
        RidIdentity ridIdentity = RidIdentity.newVerifierIdentity(ridIdentifier);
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
        // The same ridIdentifier is treated as a Relying Party here.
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
        // My own card is looked up under the Issuer role, the same role used by myWallet and
        // regUpdateWallet.
        RidIdentity ridIdentity = RidIdentity.newIssuerIdentity(ridIdentifier);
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
        RidIdentity ridIdentity = RidIdentity.newIssuerIdentity(ridIdentifier);
        // These key IDs and the method must stay the same literals that regUpdateWallet registers
        // with, or the query and the registration disagree.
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
        RidIdentity ridIdentity = RidIdentity.newIssuerIdentity(ridIdentifier);
        // The signature key uses Ed25519 and the agreement key uses X25519; the key IDs pair with
        // them in this order in the call below.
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
     * Issuer.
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
     * Find the CID URI string of Subject's DID based on IPFS by Issuer.
     *
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @return the CID URI string of DID document stored in IPFS Server.
     */
    public String findCidByDid(String shortDid) {
        return this.walletCenter.findCidByDid(shortDid);
    }
}
