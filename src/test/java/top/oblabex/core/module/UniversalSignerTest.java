/*
 * Tests UniversalSigner on ten signature algorithms. For each one it makes a fresh key pair and
 * builds one signer from JCA key objects and another from multibase key strings, then checks that
 * a signature made by either form verifies under the other and fails on a changed message. It also
 * tests Ethereum-form ECDSA signatures, Ed448 signatures bound to a context, and that an X25519
 * key agreement key cannot sign.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static top.oblabex.api.enums.CryptographicAlgorithm.*;

import java.security.KeyException;
import java.security.Security;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.CryptographyPurpose;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.core.module.keyer.KeyPairEntry;
import top.oblabex.core.module.keyer.pair.KeyPairFactory;
import top.oblabex.core.module.signer.Ed448Signature;

class UniversalSignerTest {

    /**
     * Each call makes a new base58 key pair meant for digital signatures, so no two checks share a
     * key.
     */
    static KeyPairEntry newEntry(CryptographicAlgorithm alg) throws Exception {
        return KeyPairFactory.builder().build().createKeyPairEntry("k", alg, CryptographyPurpose.DIGITAL_SIGNATURE,
                DidKeyMultibase.BASE58, null, null);
    }

    @Test
    void signsAndVerifiesByMultibaseAndByJcaKeysAndRejectsATamperedMessage() throws Exception {
        // The nanoTime suffix gives every run a different message.
        String msg = "nonce-" + System.nanoTime();
        for (CryptographicAlgorithm alg : List.of(EdDSA_Ed25519, EdDSA_Ed448, ECDSA_Secp256k1, ECDSA_Secp256r1,
                ECDSA_Secp384r1, ECDSA_Secp521r1, RS256, RS256PSS, RS384, RS512)) {
            KeyPairEntry e = newEntry(alg);
            UniversalSigner byJca = UniversalSigner.builder().privateKey(e.getPrivateKey()).publicKey(e.getPublicKey()).keyAlgorithm(alg).build();
            UniversalSigner byMb = UniversalSigner.builder().mbPrivateKey(e.mbPrivateKey()).mbMcPublicKey(e.mbMcPublicKey()).keyAlgorithm(alg).build();

            String signedByMb = byMb.signByPrivateKey(msg);
            assertTrue(byJca.verifyByPublicKey(msg, signedByMb), alg.name());
            String signedByJca = byJca.signByPrivateKey(msg);
            assertTrue(byJca.verifyByPublicKey(msg, signedByJca), alg.name());
            // Adding one character to the message must make verification fail.
            assertFalse(byJca.verifyByPublicKey(msg + "!", signedByJca), alg.name());
            // the rsa-pub multicodec names no signature scheme: a multibase RSA key verifies as RS256
            if (!alg.isRSA() || alg == RS256) {
                // Cross-checks in the other direction: the multibase signer verifies the JCA
                // signature and rejects a changed message under its own signature.
                assertTrue(byMb.verifyByPublicKey(msg, signedByJca), alg.name());
                assertFalse(byMb.verifyByPublicKey(msg + "!", signedByMb), alg.name());
            }
        }
        KeyPairEntry x = newEntry(ECDH_X25519);
        // X25519 is a key agreement algorithm, so building or using the signer must raise
        // KeyException.
        assertThrows(KeyException.class, () -> UniversalSigner.builder().privateKey(x.getPrivateKey()).keyAlgorithm(ECDH_X25519).build().signByPrivateKey(msg));
    }

    @Test
    void ethereumFormEcdsaSignaturesVerifyAndRejectAChangedText() throws Exception {
        for (CryptographicAlgorithm alg : List.of(ECDSA_Secp256k1, ECDSA_Secp256r1)) {
            KeyPairEntry e = newEntry(alg);
            UniversalSigner signer = UniversalSigner.builder().privateKey(e.getPrivateKey()).publicKey(e.getPublicKey()).keyAlgorithm(alg).build();
            // The true flag selects the Ethereum signature form, and verification must be given
            // the same flag.
            String signature = signer.signByPrivateKey("msg", true);
            assertTrue(signer.verifyByPublicKey("msg", signature, true), alg.name());
            assertFalse(signer.verifyByPublicKey("msg!", signature, true), alg.name());
        }
    }

    @Test
    void ed448SignatureWithContextVerifiesOnlyWithTheSameContext() throws Exception {
        // If the provider is already installed, addProvider returns -1 and leaves the list as it
        // was, so running this again does no harm.
        Security.addProvider(new BouncyCastleProvider()); // Ed448Signature asks for "BC" by name
        KeyPairEntry e = newEntry(EdDSA_Ed448);
        Ed448Signature signer = Ed448Signature.builder().privateKey(e.getPrivateKey()).publicKey(e.getPublicKey()).algorithm(EdDSA_Ed448).build();
        String signature = signer.signByPrivateKeyWithContext("msg", "login");
        assertTrue(signer.verifyByPublicKeyWithContext("msg", signature, "login"));
        // The message is unchanged, but a different context makes verification fail.
        assertFalse(signer.verifyByPublicKeyWithContext("msg", signature, "logout"));
        assertFalse(signer.verifyByPublicKeyWithContext("msg!", signature, "login"));
        // the context is Ed448's own, not a prefix of the text
        assertFalse(signer.verifyByPublicKeyWithContext("inmsg", signature, "log"));
    }
}
