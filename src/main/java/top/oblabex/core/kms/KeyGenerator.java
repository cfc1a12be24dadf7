package top.oblabex.core.kms;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.stereotype.Component;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.util.DidMultiBaseUtil;
import top.oblabex.api.util.DidMultiCodecUtil;

/**
 * Key Generator Component.
 * 
 * Generates cryptographic key pairs for various DID methods.
 * 
 * Supported algorithms:
 * - Ed25519
 * - secp256k1
 * - X25519 (for key agreement)
 */
@Slf4j
@Component
public class KeyGenerator {

    /**
     * One generator serves every call on this component; SecureRandom is thread-safe.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Generate Ed25519 key pair.
     */
    public KeyPair generateEd25519() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("Ed25519");
        return generator.generateKeyPair();
    }

    /**
     * Generate secp256k1 key pair (on BouncyCastle: the JDK has no secp256k1).
     */
    public KeyPair generateSecp256k1() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("secp256k1"));
        return generator.generateKeyPair();
    }

    /**
     * Generate X25519 key pair for key agreement.
     */
    public KeyPair generateX25519() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
        return generator.generateKeyPair();
    }

    /**
     * Generate a random key ID of the form "key-{random}".
     */
    public String generateKeyId() {
        // 16 random bytes encode to 22 unpadded Base64url characters, so ids are "key-" plus 22
        // characters (26 in all).
        byte[] random = new byte[16];
        secureRandom.nextBytes(random);
        return "key-" + Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    /**
     * Generate did:key from a public key.
     * 
     * Format: did:key:z{Base58btc of the multicodec-prefixed raw public key}
     * 
     * @param publicKey public key bytes (X.509 SubjectPublicKeyInfo, as getEncoded() gives them)
     * @return did:key identifier
     */
    public String generateDidFromPublicKey(byte[] publicKey) {
        // The key type comes from the X.509 algorithm (an EC key from its curve); the raw key
        // follows its multicodec code. Any other key type has no code here and is refused.
        SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(publicKey);
        ASN1ObjectIdentifier oid = spki.getAlgorithm().getAlgorithm();
        CryptographicAlgorithm algorithm = EdECObjectIdentifiers.id_Ed25519.equals(oid) ? CryptographicAlgorithm.EdDSA_Ed25519
                : EdECObjectIdentifiers.id_X25519.equals(oid) ? CryptographicAlgorithm.ECDH_X25519
                : SECObjectIdentifiers.secp256k1.equals(spki.getAlgorithm().getParameters()) ? CryptographicAlgorithm.ECDSA_Secp256k1 : null;
        byte[] mcKeyBytes = DidMultiCodecUtil.encode(spki.getPublicKeyData().getOctets(), algorithm).getMcKeyBytes();
        return "did:key:" + DidMultiBaseUtil.mbEncode(mcKeyBytes, DidBaseType.BASE58);
    }

    /**
     * Generate fingerprint from public key bytes.
     */
    public String generateFingerprint(byte[] publicKey) {
        byte[] hash = DigestUtils.sha256(publicKey);
        // SHA-256 yields 32 bytes, which is 43 unpadded characters. Keeping the first 16
        // characters keeps 96 bits, the leading 12 bytes of the hash.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(hash).substring(0, 16);
    }
}
