/*
 * Puts all five sides through the same wallet, card and key-derivation checks. Each side is
 * wrapped in a Side record that holds its role name and its regUpdateWallet and myWallet calls, so
 * one loop covers all five. Wallets registered under a rid are reopened by their identifier and
 * compared field by field. Cards found by the other sides are compared with the wallet they
 * describe. Six keys derived by the holder are compared with what UniversalKeyer derives for the
 * same purpose and key id.
 */
package top.oblabex.core.side;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidNotFoundException;
import top.oblabex.api.model.DidCard;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.side.wallet.DidCardCenter;
import top.oblabex.core.widget.UnifiedAccessor;

/**
 * J19–J21 through the five sides: wallets, cards of the other parties, derived keys.
 */
class DidSidesTest {
    private final DidHolderSide holder = new DidHolderSide();
    private final DidIssuerSide issuer = new DidIssuerSide();
    private final DidCertifierSide certifier = new DidCertifierSide();
    private final DidVerifierSide verifier = new DidVerifierSide();
    private final DidRelyingerSide relyinger = new DidRelyingerSide();

    /**
     * role is the middle part expected in the rid string, as in rid:holder:<identifier>.
     */
    private record Side(String role, Function<String, DidWallet> regUpdateWallet, Function<String, DidWallet> myWallet) {
    }

    /**
     * Field initializers run in the order they are written, so the five sides already exist when
     * this list takes method references to them.
     */
    private final List<Side> sides = List.of(
            new Side("holder", holder::regUpdateWallet, holder::myWallet),
            new Side("issuer", issuer::regUpdateWallet, issuer::myWallet),
            new Side("certifier", certifier::regUpdateWallet, certifier::myWallet),
            new Side("verifier", verifier::regUpdateWallet, verifier::myWallet),
            new Side("relyinger", relyinger::regUpdateWallet, relyinger::myWallet));

    @Test
    void eachSideRegistersAndOpensTheWalletsOfTwoRids() {
        // The different prefixes keep the two rids distinct even if both nanoTime readings came
        // out equal.
        String rid1 = "1380" + System.nanoTime();
        String rid2 = "1390" + System.nanoTime();
        for (Side side : sides) {
            DidWallet first = side.regUpdateWallet().apply(rid1);
            DidWallet second = side.regUpdateWallet().apply(rid2);
            assertNotEquals(first.getDid().toShortDidString(), second.getDid().toShortDidString());
            // The rid is made of the role and the given identifier. The master key is Ed25519, the
            // slave key is X25519, and the CID starts with Qm.
            assertEquals("rid:" + side.role() + ":" + rid1, first.getRid().toString());
            assertEquals(CryptographicAlgorithm.EdDSA_Ed25519, first.getMasterKeyPair().getKeyAlgorithm());
            assertEquals(CryptographicAlgorithm.ECDH_X25519, first.getSlaveKeyPair().getKeyAlgorithm());
            assertTrue(first.getCid().startsWith("Qm"));

            for (DidWallet registered : List.of(first, second)) {
                // myWallet takes the bare identifier, not the full rid string. The second DID is
                // did:ipfs with the same identifier as the main DID.
                DidWallet opened = side.myWallet().apply(registered.getRid().getIdentifier());
                assertEquals(registered.getDid().toShortDidString(), opened.getDid().toShortDidString());
                assertEquals("did:ipfs:" + registered.getDid().getIdentifier(), opened.getSndDid().toShortDidString());
                assertEquals(registered.getMasterKeyPair().getMbPrivateKey(), opened.getMasterKeyPair().getMbPrivateKey());
                assertEquals(registered.getSlaveKeyPair().getMbMcPublicKey(), opened.getSlaveKeyPair().getMbMcPublicKey());
                assertEquals(registered.getRid(), opened.getDocument().getReadableId());
                assertEquals(registered.getCid(), opened.getCid());
            }
            // registering again keeps the keys and so the DID
            DidWallet again = side.regUpdateWallet().apply(rid1);
            assertEquals(first.getDid().toShortDidString(), again.getDid().toShortDidString());
            assertEquals(first.getSlaveKeyPair().getMbMcPublicKey(), again.getSlaveKeyPair().getMbMcPublicKey());
        }
        // one identifier under two roles is two parties
        assertNotEquals(holder.myWallet(rid1).getDid().toShortDidString(), certifier.myWallet(rid1).getDid().toShortDidString());
    }

    /**
     * A card must match its wallet on the rid, the DID, the document's DID and every form of the
     * master public key: multibase, encoded bytes and algorithm.
     */
    private static void assertCardOf(DidWallet wallet, DidCard card) {
        assertEquals(wallet.getRid(), card.getRidIdentity());
        assertEquals(wallet.getDid().toShortDidString(), card.getDidIdentity().toShortDidString());
        assertEquals(wallet.getDid().toShortDidString(), card.getDocument().toShortDidString());
        assertEquals(wallet.getMasterKeyPair().getMbMcPublicKey(), card.getPublicKey().getMbMcPublicKey());
        assertArrayEquals(wallet.getMasterKeyPair().getPublicKey().getEncoded(), card.getPublicKey().getPublicKey().getEncoded());
        assertEquals(wallet.getMasterKeyPair().getKeyAlgorithm(), card.getPublicKey().getKeyAlgorithm());
    }

    @Test
    void sidesFindTheCardsOfTheOtherParties() {
        String rid = "1370" + System.nanoTime();
        // One identifier registered under all five roles gives five separate wallets.
        Map<String, DidWallet> wallets = Map.of(
                "holder", holder.regUpdateWallet(rid), "issuer", issuer.regUpdateWallet(rid),
                "certifier", certifier.regUpdateWallet(rid), "verifier", verifier.regUpdateWallet(rid),
                "relyinger", relyinger.regUpdateWallet(rid));
        // Each role maps to its own myCard plus the finders other sides offer for it. Here issuer
        // cards are looked up only by holder and verifier, and verifier cards only by holder and
        // issuer.
        Map<String, List<Function<String, DidCard>>> cardsFoundOfRole = Map.of(
                "holder", List.of(holder::myCard, issuer::findHolderCard, certifier::findHolderCard,
                        verifier::findHolderCard, relyinger::findHolderCard),
                "issuer", List.of(issuer::myCard, holder::findIssuerCard, verifier::findIssuerCard),
                "certifier", List.of(certifier::myCard, holder::findCertifierCard, issuer::findCertifierCard,
                        verifier::findCertifierCard, relyinger::findCertifierCard),
                "verifier", List.of(verifier::myCard, holder::findVerifierCard, issuer::findVerifierCard),
                "relyinger", List.of(relyinger::myCard, holder::findRelyingerCard, issuer::findRelyingerCard,
                        certifier::findRelyingerCard, verifier::findRelyingerCard));
        cardsFoundOfRole.forEach((role, finders) -> finders
                .forEach(find -> assertCardOf(wallets.get(role), find.apply(rid))));
        // queryCard takes the RidIdentity itself. Null fails with DidIllegalArgumentException, and
        // an identifier that was never registered fails with DidNotFoundException.
        assertCardOf(wallets.get("holder"), new DidCardCenter().queryCard(wallets.get("holder").getRid()));
        assertThrows(DidIllegalArgumentException.class, () -> new DidCardCenter().queryCard(null));
        assertThrows(DidNotFoundException.class, () -> holder.findCertifierCard("unknown" + System.nanoTime()));
    }

    @Test
    void holderDerivesKeysUnderEachRelationshipIntoTheDocumentOnIpfs() {
        String rid = "1360" + System.nanoTime();
        String shortDid = holder.regUpdateWallet(rid).getDid().toShortDidString();
        // Six derivations, one per relationship. Only the last returned document is kept, and its
        // CID must match the downloaded one.
        holder.deriveUserDSAuthPublicKey(rid);
        holder.deriveUserDSAssertPublicKey(rid);
        holder.deriveUserDSInvocatePublicKey(rid);
        holder.deriveUserDSDelegatePublicKey(rid);
        holder.deriveUserKAGenericPublicKey(rid);
        DidDocument returned = holder.deriveUserKASessionPublicKey(rid);

        DidDocument onIpfs = new UnifiedAccessor().idaDownload(shortDid);
        assertEquals(returned.getCid(), onIpfs.getCid());
        // The 8 methods are the wallet's two keys plus six derived ones. The derived entries are
        // read from index 1 of authentication and from indexes 1 and 2 of key agreement, after the
        // entry already there.
        assertEquals(8, onIpfs.getVerificationMethod().size());
        assertEquals(2, onIpfs.getAuthentication().size());
        assertEquals(3, onIpfs.getKeyAgreement().size());
        UniversalKeyer keyer = new UniversalKeyer();
        Map<CryptographyPurpose, String> derivedIds = Map.of(
                CryptographyPurpose.AUTHENTICATION, onIpfs.getAuthentication().get(1),
                CryptographyPurpose.ASSERTION_METHOD, onIpfs.getAssertionMethod().get(0),
                CryptographyPurpose.CAPABILITY_INVOCATION, onIpfs.getCapabilityInvocation().get(0),
                CryptographyPurpose.CAPABILITY_DELEGATION, onIpfs.getCapabilityDelegation().get(0),
                CryptographyPurpose.KEY_DERIVATION, onIpfs.getKeyAgreement().get(1),
                CryptographyPurpose.SESSION_SPECIFIC, onIpfs.getKeyAgreement().get(2));
        derivedIds.forEach((purpose, id) -> {
            VerificationMethod vm = onIpfs.getVerificationMethod().stream()
                    .filter(m -> m.getId().equals(id)).findFirst().orElseThrow();
            // The key id is the fragment after '#'; for example, an id ending in #k1 gives k1.
            String keyId = id.substring(id.indexOf('#') + 1);
            // Signing purposes are derived as signature keys, and the two key-agreement purposes
            // as agreement keys. Each must equal the document's multibase value and be controlled
            // by the holder's short DID.
            String derived = purpose.isAnySigningPurpose()
                    ? keyer.mbMcDerivedSignaturePublicKey(shortDid, purpose, keyId)
                    : keyer.mbMcDerivedAgreementPublicKey(shortDid, purpose, keyId);
            assertEquals(derived, vm.getPublicKeyMultibase(), purpose.name());
            assertEquals(shortDid, vm.getController());
        });
    }
}
