/*
 * Runs DidWalletCenter through the wallet lifecycle for one RidIdentity at a time. It covers
 * registration, refresh, forced new slave or master key pairs, derived keys, service edits made
 * from two center instances, and auth receipts. A wallet's master key gives it a did:key DID, and
 * a did:ipfs DID with the same identifier is its second DID. Stored state is checked by
 * downloading the document from IPFS through UnifiedAccessor, so every change under test must have
 * been published there.
 */
package top.oblabex.core.side.wallet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.enums.ServiceType;
import top.oblabex.api.exception.DidWalletException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.DidService;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.side.DidHolderSide;
import top.oblabex.core.widget.UnifiedAccessor;

/**
 * J19, J21–J23 through the wallet center.
 */
class DidWalletCenterTest {
    /**
     * Key ids passed with the master and slave algorithms; in each wallet call the master
     * algorithm and DS come first, then the slave algorithm and KA.
     */
    private static final String DS = "DsmKeyId";
    private static final String KA = "KasKeyId";
    private static final CryptographicAlgorithm ED25519 = CryptographicAlgorithm.EdDSA_Ed25519;
    private static final CryptographicAlgorithm X25519 = CryptographicAlgorithm.ECDH_X25519;

    private final DidWalletCenter center = new DidWalletCenter();

    private static RidIdentity newRid() {
        // The nanoTime suffix gives each test a relying identity of its own, so wallets from other
        // tests are never found.
        return RidIdentity.newRelyingerIdentity("wc" + System.nanoTime());
    }

    private static DidDocument onIpfs(DidWallet wallet) {
        // Reads the document as it is currently stored on IPFS, looked up by the wallet's short
        // DID.
        return new UnifiedAccessor().idaDownload(wallet.getDid().toShortDidString());
    }

    @Test
    void walletsAreRegisteredRefreshedGivenNewKeysAndOpened() {
        RidIdentity rid = newRid();
        DidWallet created = center.regNewWallet(rid, ED25519, DS, X25519, KA, DidMethod.IPFS);
        String did = created.getDid().toShortDidString();
        // The DID is the master public key in multibase form placed after did:key:, and the IPFS
        // DID reuses its identifier.
        assertEquals("did:key:" + created.getMasterKeyPair().getMbMcPublicKey(), did);
        assertEquals("did:ipfs:" + created.getDid().getIdentifier(), created.getSndDid().toShortDidString());
        assertEquals(created.getSlaveKeyPair().getMbMcPublicKey(), onIpfs(created).getSlaveKeyMbMc());

        // Registering again for the same rid keeps both the DID and the slave key.
        DidWallet refreshed = center.regUpdateWallet(rid, ED25519, DS, X25519, KA, DidMethod.IPFS);
        assertEquals(did, refreshed.getDid().toShortDidString());
        assertEquals(created.getSlaveKeyPair().getMbMcPublicKey(), refreshed.getSlaveKeyPair().getMbMcPublicKey());

        // Forcing a new slave key pair keeps the DID; the slave algorithm changes to X448, which
        // goes in the fourth argument.
        DidWallet newSlave = center.updateWalletByForcingNewSKP(rid, ED25519, DS, CryptographicAlgorithm.ECDH_X448, KA, DidMethod.IPFS);
        assertEquals(did, newSlave.getDid().toShortDidString());
        assertEquals(CryptographicAlgorithm.ECDH_X448, newSlave.getSlaveKeyPair().getKeyAlgorithm());
        // the wallet opened afterwards shows the new slave key in its keys and in its document
        DidWallet opened = center.queryWallet(rid, DS, KA, DidMethod.IPFS);
        assertEquals(newSlave.getSlaveKeyPair().getMbMcPublicKey(), opened.getSlaveKeyPair().getMbMcPublicKey());
        assertEquals(newSlave.getSlaveKeyPair().getMbMcPublicKey(), opened.getDocument().getSlaveKeyMbMc());
        assertEquals(newSlave.getCid(), opened.getCid());

        // A new master key pair means a new did:key DID, and the wallet reopened for the same rid
        // follows that new DID.
        DidWallet newMaster = center.updateWalletByForcingNewMKP(rid, ED25519, DS, CryptographicAlgorithm.ECDH_X448, KA, DidMethod.IPFS);
        assertNotEquals(did, newMaster.getDid().toShortDidString());
        DidWallet reopened = center.queryWallet(rid, DS, KA, DidMethod.IPFS);
        assertEquals(newMaster.getDid().toShortDidString(), reopened.getDid().toShortDidString());
        assertEquals(newMaster.getMasterKeyPair().getMbMcPublicKey(), reopened.getDocument().getMasterKeyMbMc());

        assertNull(center.queryWallet(newRid(), DS, KA, DidMethod.IPFS), "no wallet for an unknown rid");
    }

    @Test
    void derivedKeysGoUnderTheirRelationshipAndOnIpfs() {
        RidIdentity rid = newRid();
        DidWallet wallet = center.regNewWallet(rid, ED25519, DS, X25519, KA, DidMethod.IPFS);
        DidDocument signing = center.deriveNewDSPublicKey(rid, CryptographyPurpose.ASSERTION_METHOD, DidMethod.IPFS);
        // The derived signing key is the only assertion method, so it is at index 0; a new wallet
        // already has one key agreement entry, so the derived one is at index 1.
        String signingId = signing.getAssertionMethod().get(0);
        DidDocument agreement = center.deriveNewKAPublicKey(rid, CryptographyPurpose.KEY_AGREEMENT, DidMethod.IPFS);
        String agreementId = agreement.getKeyAgreement().get(1);

        DidDocument stored = onIpfs(wallet);
        assertEquals(List.of(signingId), stored.getAssertionMethod());
        assertEquals(agreement.getKeyAgreement(), stored.getKeyAgreement());
        List<String> vmIds = stored.getVerificationMethod().stream().map(VerificationMethod::getId).toList();
        assertTrue(vmIds.containsAll(List.of(signingId, agreementId)), vmIds.toString());

        // Each derive call accepts only purposes matching its key kind: a signing key cannot be
        // derived for key agreement, nor an agreement key for authentication.
        assertThrows(DidWalletException.class,
                () -> center.deriveNewDSPublicKey(rid, CryptographyPurpose.KEY_AGREEMENT, DidMethod.IPFS));
        assertThrows(DidWalletException.class,
                () -> center.deriveNewKAPublicKey(rid, CryptographyPurpose.AUTHENTICATION, DidMethod.IPFS));
    }

    @Test
    void editsInARowFromTwoCentersKeepEachOthersChanges() {
        RidIdentity rid = newRid();
        DidWallet wallet = center.regNewWallet(rid, ED25519, DS, X25519, KA, DidMethod.IPFS);
        String did = wallet.getDid().toShortDidString();
        // Edits alternate between two separate centers, and the final document keeps all of them,
        // which requires each edit to start from the latest stored document.
        DidWalletCenter other = new DidWalletCenter();
        center.addService(rid, ServiceType.AUTH_TRUSTED_CERTIFIER, "https://certifier.example", DidMethod.IPFS);
        other.addService(rid, ServiceType.AUTH_VALIDATE_TOKEN, "https://callback.example", DidMethod.IPFS);
        center.deriveNewDSPublicKey(rid, CryptographyPurpose.AUTHENTICATION, DidMethod.IPFS);
        // The certifier service is addressed by the full DID carrying the AtcSvr id, and its
        // endpoint is replaced in place, so it stays first in the service list.
        other.updateService(rid, DidIdentity.newFullDidWithAtcSvrId(did).toFullDidString(),
                ServiceType.AUTH_TRUSTED_CERTIFIER, "https://certifier2.example", DidMethod.IPFS);
        center.deriveNewKAPublicKey(rid, CryptographyPurpose.KEY_AGREEMENT, DidMethod.IPFS);

        DidDocument stored = onIpfs(wallet);
        assertEquals(List.of("https://certifier2.example", "https://callback.example"),
                stored.getService().stream().map(DidService::getServiceEndpoint).toList());
        // Each of these relationships holds one entry from before plus one derived key, and the
        // verification methods are the two derived keys plus the two already there.
        assertEquals(2, stored.getAuthentication().size());
        assertEquals(2, stored.getKeyAgreement().size());
        assertEquals(4, stored.getVerificationMethod().size());
        // The second center finds the callback service by the full DID carrying the AcbSvr id, and
        // its reopened wallet has the same CID as the stored document.
        assertTrue(other.hasServiceById(rid, DidIdentity.newFullDidWithAcbSvrId(did).toFullDidString()));
        assertEquals(stored.getCid(), other.queryWallet(rid, DS, KA, DidMethod.IPFS).getCid());
    }

    @Test
    void authReceiptsPutIntoTheWalletAreListedWithIt() {
        RidIdentity rid = newRid();
        DidWallet wallet = center.regNewWallet(rid, ED25519, DS, X25519, KA, DidMethod.IPFS);
        String did = wallet.getDid().toShortDidString();
        DidAuthReceipt receipt = DidAuthReceipt.loginReceiptBuilder("did:key:z6MkCertifier", did, "nonce-1",
                "example.org", DS, ED25519, wallet.getMasterKeyPair().getMbMcPublicKey()).build();
        // putAuthReceipt returns the receipt and updates the wallet object in memory; reopening
        // the wallet shows the receipt was also stored.
        assertEquals(receipt, center.putAuthReceipt(wallet, receipt));
        assertEquals(List.of(receipt.getId()), wallet.ar().stream().map(DidAuthReceipt::getId).toList());
        assertEquals(List.of(receipt.getId()),
                center.queryWallet(rid, DS, KA, DidMethod.IPFS).ar().stream().map(DidAuthReceipt::getId).toList());

        // DidHolderSide takes a plain string as its rid; its regUpdateWallet creates the wallet,
        // and its myWallet lists receipts put through it.
        DidHolderSide holder = new DidHolderSide();
        String holderRid = "ar" + System.nanoTime();
        DidWallet holderWallet = holder.regUpdateWallet(holderRid);
        DidAuthReceipt holderReceipt = DidAuthReceipt.loginReceiptBuilder("did:key:z6MkCertifier",
                holderWallet.getDid().toShortDidString(), "nonce-2", "example.org", DS, ED25519,
                holderWallet.getMasterKeyPair().getMbMcPublicKey()).build();
        holder.putAuthReceipt(holderWallet, holderReceipt);
        assertEquals(List.of(holderReceipt.getId()),
                holder.myWallet(holderRid).ar().stream().map(DidAuthReceipt::getId).toList());

        // A null receipt or a null wallet fails with DidWalletException rather than returning.
        assertThrows(DidWalletException.class, () -> center.putAuthReceipt(wallet, null));
        assertThrows(DidWalletException.class, () -> center.putAuthReceipt(null, receipt));
    }
}
