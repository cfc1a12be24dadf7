package top.oblabex.core.side;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.side.wallet.DidCardCenter;
import top.oblabex.core.side.wallet.DidWalletCenter;

/**
 * The Holder side API.
 *
 */
@Slf4j
public class DidHolderSide {
    /**
     * Each Holder side instance owns its own card and wallet centers, created along with it.
     */
    private final DidCardCenter cardCenter = new DidCardCenter();
    private final DidWalletCenter walletCenter = new DidWalletCenter();

    /**
     * Find the card of Certifier by RID for Holder.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findCertifierCard(String ridIdentifier) {
        // The factory method fixes the role of the looked-up party; here the same ridIdentifier is
        // treated as a Certifier.
        RidIdentity ridIdentity = RidIdentity.newCertifierIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find the card of Issuer by RID for Holder.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der public key of DS and KA getting from the DID Card.
     **/
    public DidCard findIssuerCard(String ridIdentifier) {
        // The same ridIdentifier is treated as an Issuer here.
        RidIdentity ridIdentity = RidIdentity.newIssuerIdentity(ridIdentifier);
        return this.cardCenter.queryCard(ridIdentity);
    }

    /**
     * Find the card of Verifier by RID for Holder.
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
     * Find the card of Relying Party by RID for Holder.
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
    public DidCard myCard(String ridIdentifier) throws OblaBexException {
        // Unlike the other card lookups, this method declares OblaBexException, although the body
        // makes the same queryCard call.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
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
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);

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
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);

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

    // =================== Function List of DID Management ===================

    /**
     * Derive the Authentication public key of DS type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserDSAuthPublicKey(String ridIdentifier) throws DidWalletException {
        // The four digital-signature purposes (authentication, assertion, invocation and
        // delegation) all go through deriveNewDSPublicKey and differ only in the purpose passed.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.AUTHENTICATION;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewDSPublicKey(ridIdentity, purpose, method);
    }

    /**
     * Derive the Assertion public key of DS type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserDSAssertPublicKey(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.ASSERTION_METHOD;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewDSPublicKey(ridIdentity, purpose, method);
    }

    /**
     * Derive the Invocated public key of DS type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserDSInvocatePublicKey(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.CAPABILITY_INVOCATION;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewDSPublicKey(ridIdentity, purpose, method);
    }

    /**
     * Derive the Delegate public key of DS type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserDSDelegatePublicKey(String ridIdentifier) throws DidWalletException {
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.CAPABILITY_DELEGATION;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewDSPublicKey(ridIdentity, purpose, method);
    }

    /**
     * Derive the Generic Key public key of KA type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserKAGenericPublicKey(String ridIdentifier) throws DidWalletException {
        // The key-agreement purposes, key derivation here and session-specific below, go through
        // deriveNewKAPublicKey instead of the DS variant.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.KEY_DERIVATION;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewKAPublicKey(ridIdentity, purpose, method);
    }

    /**
     * Derive the Session-Specific public key of KA type for the user.
     *
     * @param ridIdentifier the RID identifier which is the person's certificate
     *                      number or phone number and so on.
     * @return the Der DID document.
     */
    public DidDocument deriveUserKASessionPublicKey(String ridIdentifier) throws DidWalletException {
        // The session-specific purpose uses the same KA derivation as the generic key, with only
        // the purpose changed.
        RidIdentity ridIdentity = RidIdentity.newHolderIdentity(ridIdentifier);
        CryptographyPurpose purpose = CryptographyPurpose.SESSION_SPECIFIC;
        DidMethod method = DidMethod.IPFS;
        return this.walletCenter.deriveNewKAPublicKey(ridIdentity, purpose, method);
    }

    // =================== Function List of Hidden DID Auth ===================

    /**
     * Put the authentication receipt for the DID Wallet
     *
     * @param wallet      DID Wallet which is created by Holder.
     * @param authReceipt the DID authentication receipt.
     * @return the authentication receipt.
     */
    public DidAuthReceipt putAuthReceipt(DidWallet wallet, DidAuthReceipt authReceipt) {
        // The wallet and receipt are passed on unchanged, and the wallet center's result is
        // returned as is.
        return this.walletCenter.putAuthReceipt(wallet, authReceipt);
    }

    /**
     * Register or update the CID URI string of Subject's DID based on IPFS by
     * Holder.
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
     * Find the CID URI string of Subject's DID based on IPFS by Holder.
     *
     * @param shortDid the short text of Distributed Identifier which is concise.
     * @return the CID URI string of DID document stored in IPFS Server.
     */
    public String findCidByDid(String shortDid) {
        return this.walletCenter.findCidByDid(shortDid);
    }

}
