/*
 * Tests nonce-signature login from start to finish. A certifier generates and stores a challenge
 * WCD, the holder signs it, and the certifier verifies the signature and records an auth receipt.
 * Two wallets are registered once before all tests and shared by them. Signatures are made through
 * the holder service, the local holder handler, NonceSignatureUtil and the embedded skill kit, by
 * DID, by the DsmKeyId key id or by the raw master private key. Further tests cover a wrong
 * challenge, concurrent signing, a P-256 key under its own key id, and which sides each skill
 * refuses.
 */
package top.oblabex.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidDisallowedSkillException;
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.model.DidWallet;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.handler.DidHolderLocalHandler;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalRecorder;
import top.oblabex.core.service.skill.DidEmbeddedSkillKit;
import top.oblabex.core.service.utils.NonceSignatureUtil;
import top.oblabex.core.side.DidCertifierSide;
import top.oblabex.core.side.DidHolderSide;

/**
 * J24: nonce-signature login between a holder and a certifier wallet.
 */
class NonceSignatureLoginTest {

    /**
     * Forwards to the two makeNonceSignature overloads. One takes a short DID and a key id, the
     * other a multibase private key and its algorithm.
     */
    static class Holder extends DidHolderService {
        String signByDid(String shortDid, String keyId, String challenge) {
            return makeNonceSignature(shortDid, keyId, challenge);
        }

        String signByKey(String mbPrivateKey, CryptographicAlgorithm algorithm, String challenge) {
            return makeNonceSignature(mbPrivateKey, algorithm, challenge);
        }
    }

    /**
     * The same two forwarding methods over the local handler, so its signatures go through the
     * same checks as the service's.
     */
    static class HolderHandler extends DidHolderLocalHandler {
        String signByDid(String shortDid, String keyId, String challenge) {
            return makeNonceSignature(shortDid, keyId, challenge);
        }

        String signByKey(String mbPrivateKey, CryptographicAlgorithm algorithm, String challenge) {
            return makeNonceSignature(mbPrivateKey, algorithm, challenge);
        }
    }

    /**
     * newChallenge generates a WCD, stores it under the caller's challenge id as a one-way
     * challenge with no target WCD, and returns it.
     */
    static class Certifier extends DidCertifierService {
        String newChallenge(String challengeId, String holderDid, String certifierDid) {
            String wcd = chaGenChallengeWcd(DonChallengeRequest.builder().build());
            chaStoreChallengeWcd(challengeId, wcd, null, holderDid, certifierDid, DidAuthMethod.ONE_WAY);
            return wcd;
        }

        DidAuthReceipt verify(String shortDid, String keyId, String wcd, String signature,
                              String targetDid, String domain) {
            return sigVerifyNonceSignature(shortDid, keyId, wcd, signature, targetDid, domain);
        }
    }

    /**
     * Set once in wallets() and shared by every test. Each is a fresh registration because its rid
     * carries a nanoTime tag.
     */
    private static DidWallet holderWallet;
    private static DidWallet certifierWallet;

    @BeforeAll
    static void wallets() {
        String tag = String.valueOf(System.nanoTime());
        holderWallet = new DidHolderSide().regUpdateWallet("h6-holder-" + tag);
        certifierWallet = new DidCertifierSide().regUpdateWallet("h6-certifier-" + tag);
    }

    @Test
    void holderSignsChallengeAndCertifierRecordsLoginReceipt() {
        String holderDid = holderWallet.getDid().toShortDidString();
        String certifierDid = certifierWallet.getDid().toShortDidString();
        Certifier certifier = new Certifier();
        Holder holder = new Holder();
        HolderHandler handler = new HolderHandler();

        String challengeId = certifier.chaGenChallengeId();
        String wcd = certifier.newChallenge(challengeId, holderDid, certifierDid);
        assertEquals(wcd, certifier.chaGetAndValidateChallengeWcd(challengeId, holderDid));

        String masterKeyPriv = holderWallet.getMasterKeyPair().getMbPrivateKey();
        CryptographicAlgorithm alg = holderWallet.getMasterKeyPair().getKeyAlgorithm();
        // Six signatures over the same WCD, made with a null key id, a blank key id, DsmKeyId and
        // the raw master key. Every one of them must verify below, whichever key id the certifier
        // passes.
        List<String> signatures = List.of(
                holder.signByDid(holderDid, null, wcd),
                holder.signByDid(holderDid, "DsmKeyId", wcd),
                holder.signByKey(masterKeyPriv, alg, wcd),
                handler.signByDid(holderDid, " ", wcd),
                handler.signByDid(holderDid, "DsmKeyId", wcd),
                handler.signByKey(masterKeyPriv, alg, wcd));
        for (String signature : signatures) {
            // Each signature is verified twice, once with a null key id and once with DsmKeyId.
            // Both receipts must exist, and the receipt for the null key id still reports DsmKeyId
            // as its key id.
            DidAuthReceipt byMaster = certifier.verify(holderDid, null, wcd, signature, certifierDid, "login.example");
            DidAuthReceipt byKeyId = certifier.verify(holderDid, "DsmKeyId", wcd, signature, certifierDid, "login.example");
            assertNotNull(byMaster);
            assertNotNull(byKeyId);
            assertEquals(holderDid, byMaster.getUserDid());
            assertEquals(certifierDid, byMaster.getIssuerDid());
            assertEquals(wcd, byKeyId.getNonce());
            assertEquals("DsmKeyId", byMaster.getKeyId());
            assertEquals(alg, byMaster.getKeyAlgorithm());
            assertEquals(holderWallet.getMasterKeyPair().getMbMcPublicKey(), byKeyId.getMbMcPublicKey());
        }
        // Each successful verify records a receipt for the holder DID. Six signatures verified two
        // ways therefore leave 6 × 2 = 12 receipts with this nonce. Filtering by nonce leaves out
        // receipts that other tests recorded.
        List<DidAuthReceipt> listed = new UniversalRecorder().listARs(holderDid);
        assertEquals(signatures.size() * 2, listed.stream().filter(r -> wcd.equals(r.getNonce())).count());

        // A signature over another challenge is refused: no receipt.
        String otherWcd = certifier.newChallenge(certifier.chaGenChallengeId(), holderDid, certifierDid);
        // The holder signs otherWcd but the certifier checks against wcd, so verification returns
        // null with either key id.
        assertNull(certifier.verify(holderDid, null, wcd, holder.signByDid(holderDid, null, otherWcd), certifierDid, "x"));
        assertNull(certifier.verify(holderDid, "DsmKeyId", wcd, holder.signByDid(holderDid, null, otherWcd), certifierDid, "x"));
    }

    @Test
    void masterUtilSignsAndVerifiesOnlyTheSignedChallenge() {
        String holderDid = holderWallet.getDid().toShortDidString();
        String signature = NonceSignatureUtil.masterSign(holderDid, "nonce-a");
        assertTrue(NonceSignatureUtil.masterVerify(holderDid, "nonce-a", signature));
        // The same signature checked against a different nonce fails.
        assertFalse(NonceSignatureUtil.masterVerify(holderDid, "nonce-b", signature));
        assertTrue(NonceSignatureUtil.verify(holderWallet.getMasterKeyPair().getMbMcPublicKey(), "nonce-a", signature));
        // The certifier has no key of the holder's DID in its own wallet: masterVerify by another DID fails.
        assertFalse(NonceSignatureUtil.masterVerify(certifierWallet.getDid().toShortDidString(), "nonce-a", signature));
    }

    @Test
    void rawKeySkillRejectsASignatureOfAnotherChallenge() {
        String signature = NonceSignatureUtil.masterSign(holderWallet.getDid().toShortDidString(), "nonce-a");
        String mbMcPublicKey = holderWallet.getMasterKeyPair().getMbMcPublicKey();
        DidSkill<DidAuthReceipt> skill = DidEmbeddedSkillKit.getInstance()
                .<DidAuthReceipt>findByType(DidSkillType.NONCE_SIGNATURE_VERIFY_RAW_KEY).get();
        // The raw-key skill takes a public key, a nonce and a signature, with a null target DID
        // and domain. A null result is expected for the matching nonce and a DidSkillException for
        // any other nonce.
        assertNull(skill.run(DidSideEnd.CERTIFIER, mbMcPublicKey, "nonce-a", signature, null, null));
        assertThrows(DidSkillException.class,
                () -> skill.run(DidSideEnd.CERTIFIER, mbMcPublicKey, "nonce-b", signature, null, null));
    }

    @Test
    void concurrentSigningSkillsSignEachCallersOwnChallenge() throws Exception {
        String holderDid = holderWallet.getDid().toShortDidString();
        String mbMcPublicKey = holderWallet.getMasterKeyPair().getMbMcPublicKey();
        DidEmbeddedSkillKit kit = DidEmbeddedSkillKit.getInstance();
        DidSkill<String> byMaster = kit.<String>findByType(DidSkillType.NONCE_SIGNATURE_MAKE_MASTER_KEY).get();
        DidSkill<String> byKeyId = kit.<String>findByType(DidSkillType.NONCE_SIGNATURE_MAKE_KEY_ID).get();
        // Forty tasks on four threads alternate between the master-key skill (even i) and the
        // DsmKeyId skill (odd i), each over its own nonce. For example, i = 3 signs nonce-3 by key
        // id.
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            List<Callable<Boolean>> checks = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                String nonce = "nonce-" + i;
                boolean master = i % 2 == 0;
                // Each task captures its own nonce and verifies against the master public key, so
                // a signature made over another task's nonce would return false.
                checks.add(() -> NonceSignatureUtil.verify(mbMcPublicKey, nonce, master
                        ? byMaster.run(DidSideEnd.HOLDER, holderDid, nonce)
                        : byKeyId.run(DidSideEnd.HOLDER, holderDid, "DsmKeyId", nonce)));
            }
            // invokeAll returns once every call has finished
            for (Future<Boolean> check : pool.invokeAll(checks)) {
                assertTrue(check.get());
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    void keyIdSigningUsesTheAlgorithmOfThatKey() {
        // A P-256 key beside the Ed25519 master of the holder's DID.
        String holderDid = holderWallet.getDid().toShortDidString();
        // The nanoTime suffix gives this run a key id that is not yet used under the holder's rid.
        String keyId = "h6AuthKey" + System.nanoTime();
        String rid = holderWallet.getRid().toString();
        String mbMcPublicKey = new UniversalKeyer()
                .authGenerateKeyPair(rid, CryptographicAlgorithm.ECDSA_Secp256r1, keyId).mbMcPublicKey();

        // The util and the holder service both sign by this key id, and both results must verify
        // with the P-256 public key just generated rather than with the master key.
        String byUtil = NonceSignatureUtil.signByKeyId(holderDid, keyId, "nonce-k");
        String bySkill = new Holder().signByDid(holderDid, keyId, "nonce-k");
        assertTrue(NonceSignatureUtil.verify(mbMcPublicKey, "nonce-k", byUtil));
        assertTrue(NonceSignatureUtil.verify(mbMcPublicKey, "nonce-k", bySkill));
    }

    @Test
    void skillsAreFoundInTheKitAndRefuseOtherSides() {
        DidEmbeddedSkillKit kit = DidEmbeddedSkillKit.getInstance();
        // Every skill type must be registered in the kit. The type's name is the failure message.
        for (DidSkillType type : DidSkillType.values()) {
            assertTrue(kit.has(type), type.name());
        }
        String holderDid = holderWallet.getDid().toShortDidString();
        // Each call runs a skill on a side it refuses: make-master on the certifier, verify-master
        // on the holder, make-raw on the relying party. Each call must throw
        // DidDisallowedSkillException.
        assertThrows(DidDisallowedSkillException.class, () -> kit.<String>findByType(
                DidSkillType.NONCE_SIGNATURE_MAKE_MASTER_KEY).get().run(DidSideEnd.CERTIFIER, holderDid, "n"));
        assertThrows(DidDisallowedSkillException.class, () -> kit.<DidAuthReceipt>findByType(
                DidSkillType.NONCE_SIGNATURE_VERIFY_MASTER_KEY).get().run(DidSideEnd.HOLDER, holderDid, "n", "s", null, null));
        assertThrows(DidDisallowedSkillException.class, () -> kit.<String>findByType(
                DidSkillType.NONCE_SIGNATURE_MAKE_RAW_KEY).get().run(DidSideEnd.RELYINGER, "z", CryptographicAlgorithm.EdDSA_Ed25519, "n"));
    }
}
