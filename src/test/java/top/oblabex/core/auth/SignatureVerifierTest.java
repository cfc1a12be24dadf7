/*
 * For each of Ed25519, ES256K, ES256 and RS256, signs a challenge string with a fresh Bouncy
 * Castle key pair. It then checks that SignatureVerifier accepts the signature both through the
 * base64 entry point and through the raw-byte one, and rejects it over altered data. The public
 * key is passed in the encoded form returned by getEncoded.
 */
package top.oblabex.core.auth;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class SignatureVerifierTest {

    @Test
    void verifiesEachAlgorithmAndRefusesAWrongSignature() throws Exception {
        SignatureVerifier verifier = new SignatureVerifier();
        String challenge = "1700000000000.bm9uY2U";
        // Each row holds the algorithm name given to the verifier, the generator algorithm, the EC
        // curve or null, and the JCA signature algorithm used for signing.
        String[][] cases = {
                {"Ed25519", "Ed25519", null, "Ed25519"},
                {"ES256K", "EC", "secp256k1", "SHA256withECDSA"},
                {"ES256", "EC", "secp256r1", "SHA256withECDSA"},
                {"RS256", "RSA", null, "SHA256withRSA"},
        };
        for (String[] c : cases) {
            // The explicit "BC" provider must be registered by the time this runs, as the test
            // itself adds none; otherwise getInstance throws.
            KeyPairGenerator generator = KeyPairGenerator.getInstance(c[1], "BC");
            if (c[2] != null) {
                generator.initialize(new ECGenParameterSpec(c[2]));
            } else if (c[1].equals("RSA")) {
                // Ed25519 rows take no initialization, and RSA gets 2048 bits.
                generator.initialize(2048);
            }
            KeyPair pair = generator.generateKeyPair();
            Signature signer = Signature.getInstance(c[3], "BC");
            signer.initSign(pair.getPrivate());
            signer.update(challenge.getBytes(StandardCharsets.UTF_8));
            byte[] signature = signer.sign();
            String publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
            String signatureB64 = Base64.getEncoder().encodeToString(signature);

            assertTrue(verifier.verify(signatureB64, challenge, publicKey, c[0]), c[0]);
            assertTrue(verifier.verifyRaw(signature, challenge.getBytes(StandardCharsets.UTF_8),
                    pair.getPublic().getEncoded(), c[0]), c[0]);
            assertFalse(verifier.verify(signatureB64, challenge + "x", publicKey, c[0]), c[0]);
            assertFalse(verifier.verifyRaw(signature, "other".getBytes(StandardCharsets.UTF_8),
                    pair.getPublic().getEncoded(), c[0]), c[0]);
        }
        // An algorithm name outside the supported set gives false rather than an exception.
        assertFalse(verifier.verify("AAAA", challenge, "AAAA", "HS256"));
    }
}
