/*
 * Verifies signatures for DID authentication with the JCA, mapping algorithm names Ed25519,
 * ES256K, ES256 and RS256 to key factories and signature engines. verify takes Base64 signatures
 * and string keys, while verifyRaw takes raw byte arrays; both expect X.509 SubjectPublicKeyInfo
 * key encodings. Any exception, including an unsupported algorithm, is logged and reported as
 * false rather than thrown.
 */
package top.oblabex.core.auth;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

/**
 * SignatureVerifier verifies cryptographic signatures for DID authentication.
 * Registers the BouncyCastle provider.
 */
@Slf4j
@Component
public class SignatureVerifier {

    static {
        // Runs once when the class loads; the "BC" lookups below fail with NoSuchProviderException
        // without this registration.
        Security.addProvider(new BouncyCastleProvider());
    }

    public boolean verify(String signature, String challenge, String publicKey, String algorithm) {
        try {
            // Uses the standard Base64 alphabet, so URL-safe or invalid input throws and ends in a
            // false result.
            byte[] signatureBytes = Base64.getDecoder().decode(signature);
            // getBytes() uses the platform default charset; for Base64 challenge text this gives
            // the same bytes as ASCII.
            byte[] challengeBytes = challenge.getBytes();

            PublicKey pubKey = decodePublicKey(publicKey, algorithm);
            Signature sig = getSignatureInstance(algorithm);
            sig.initVerify(pubKey);
            sig.update(challengeBytes);

            boolean result = sig.verify(signatureBytes);
            if (result) {
                log.debug("Signature verified successfully using algorithm: {}", algorithm);
            } else {
                log.warn("Signature verification failed using algorithm: {}", algorithm);
            }
            return result;
        } catch (Exception e) {
            log.error("Signature verification error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * publicKeyBytes must be a DER X.509 SubjectPublicKeyInfo; bare key bytes fail in
     * generatePublic and the method returns false.
     */
    public boolean verifyRaw(byte[] signature, byte[] challenge, byte[] publicKeyBytes, String algorithm) {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);
            KeyFactory keyFactory = getKeyFactory(algorithm);
            PublicKey pubKey = keyFactory.generatePublic(keySpec);

            Signature sig = getSignatureInstance(algorithm);
            sig.initVerify(pubKey);
            sig.update(challenge);

            return sig.verify(signature);
        } catch (Exception e) {
            log.error("Raw signature verification error: {}", e.getMessage(), e);
            return false;
        }
    }

    private PublicKey decodePublicKey(String publicKey, String algorithm) throws Exception {
        byte[] keyBytes;
        try {
            // Keys that are not valid standard Base64 fall back to the string's own bytes, which
            // must still form an X.509 encoding for generatePublic to succeed.
            keyBytes = Base64.getDecoder().decode(publicKey);
        } catch (IllegalArgumentException e) {
            keyBytes = publicKey.getBytes();
        }

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = getKeyFactory(algorithm);
        return keyFactory.generatePublic(keySpec);
    }

    private KeyFactory getKeyFactory(String algorithm) throws Exception {
        // A null algorithm makes this switch throw NullPointerException, which the public methods
        // catch and turn into false.
        return switch (algorithm) {
            case "Ed25519" -> KeyFactory.getInstance("Ed25519", "BC");
            case "ES256K" -> KeyFactory.getInstance("EC", "BC");
            case "ES256" -> KeyFactory.getInstance("EC", "BC");
            // RSA comes from the default JDK providers; the other algorithms are requested from
            // BouncyCastle by name.
            case "RS256" -> KeyFactory.getInstance("RSA");
            default -> throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        };
    }

    private Signature getSignatureInstance(String algorithm) throws Exception {
        return switch (algorithm) {
            case "Ed25519" -> Signature.getInstance("Ed25519", "BC");
            // ES256K and ES256 share SHA256withECDSA, which expects DER-encoded signatures; the
            // curve comes from the decoded key.
            case "ES256K" -> Signature.getInstance("SHA256withECDSA", "BC");
            case "ES256" -> Signature.getInstance("SHA256withECDSA", "BC");
            case "RS256" -> Signature.getInstance("SHA256withRSA");
            default -> throw new IllegalArgumentException("Unsupported algorithm: " + algorithm);
        };
    }
}
