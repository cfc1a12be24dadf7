/*
 * Maps each key algorithm to four names (display, JWS "alg", JCA Signature and JCA KeyFactory) and
 * a flag saying whether those JCA names need the BouncyCastle provider. Callers pick a constant by
 * identity, through the is... predicates, or from an encoded public key through fromMbMcPublicKey.
 * The family predicates group the constants, for example to keep key-agreement keys out of
 * signing.
 */
package top.oblabex.api.enums;

import lombok.Getter;

import top.oblabex.api.util.DidMultiBaseUtil;
import top.oblabex.api.util.DidMultiCodecUtil;

/**
 * Cryptographic algorithms of DID keys, with their names in JWT, in JCA signatures and in JCA key factories.
 */
@Getter
public enum CryptographicAlgorithm {
    EdDSA_Ed25519("EdDSA-Ed25519", "EdDSA", "Ed25519", "Ed25519", false),
    EdDSA_Ed448("EdDSA-Ed448", "EdDSA", "Ed448", "Ed448", true),
    /**
     * secp256k1 and secp256r1 share both JCA names ("SHA256withECDSA", "EC"), so the JCA names
     * never identify the curve and only the constant itself does.
     */
    ECDSA_Secp256k1("ECDSA-secp256k1", "ES256K", "SHA256withECDSA", "EC", true),
    ECDSA_Secp256r1("ECDSA-secp256r1", "ES256", "SHA256withECDSA", "EC", false),
    ECDSA_Secp384r1("ECDSA-secp384r1", "ES384", "SHA384withECDSA", "EC", false),
    ECDSA_Secp521r1("ECDSA-secp521r1", "ES512", "SHA512withECDSA", "EC", false),
    RS256("RS256", "RS256", "SHA256withRSA", "RSA", false),
    RS256PSS("RS256-PSS", "PS256", "SHA256withRSAandMGF1", "RSA", true),
    RS384("RS384", "RS384", "SHA384withRSA", "RSA", false),
    RS512("RS512", "RS512", "SHA512withRSA", "RSA", false),
    /**
     * The two key-agreement constants have a null Signature name and both use the JWS name
     * "ECDH-ES", so signing code has to exclude them first, e.g. with isKeyAgreement.
     */
    ECDH_X25519("ECDH-X25519", "ECDH-ES", null, "X25519", false),
    ECDH_X448("ECDH-X448", "ECDH-ES", null, "X448", true);

    /** Display name */
    private final String value;
    /** JWK/JWS "alg" name */
    private final String jwtName;
    /** Name for {@link java.security.Signature#getInstance(String)} */
    private final String nameInSignature;
    /** Name for {@link java.security.KeyFactory#getInstance(String)} */
    private final String nameInKeyFactory;
    /**
     * True for Ed448, secp256k1, RS256-PSS and X448; these are the constants whose JCA lookups
     * have to name the "BC" provider.
     */
    private final boolean bouncyCastle;

    CryptographicAlgorithm(String value, String jwtName, String nameInSignature, String nameInKeyFactory,
                           boolean bouncyCastle) {
        this.value = value;
        this.jwtName = jwtName;
        this.nameInSignature = nameInSignature;
        this.nameInKeyFactory = nameInKeyFactory;
        this.bouncyCastle = bouncyCastle;
    }

    /**
     * The algorithm of a multibase+multicodec public key.
     */
    public static CryptographicAlgorithm fromMbMcPublicKey(String mbMcPublicKey) {
        // Multibase-decodes the text, hands the bytes to the multicodec decoder and reads the
        // algorithm of what it returns, so the multicodec prefix of the key, not its multibase
        // alphabet, decides the result.
        return DidMultiCodecUtil.decode(DidMultiBaseUtil.mbDecode(mbMcPublicKey)).getKeyAlgorithm();
    }

    /** Whether the JCA names need the BouncyCastle provider ("BC") */
    public boolean requiresBouncyCastle() { return bouncyCastle; }

    /**
     * Each predicate compares by identity, which is possible because enum constants are
     * singletons.
     */
    public boolean isEdDSAEd25519() { return this == EdDSA_Ed25519; }
    public boolean isEdDSAEd448() { return this == EdDSA_Ed448; }
    public boolean isECDSASecp256k1() { return this == ECDSA_Secp256k1; }
    public boolean isECDSASecp256r1() { return this == ECDSA_Secp256r1; }
    public boolean isECDSASecp384r1() { return this == ECDSA_Secp384r1; }
    public boolean isECDSASecp521r1() { return this == ECDSA_Secp521r1; }
    public boolean isRS256() { return this == RS256; }
    public boolean isRS256PSS() { return this == RS256PSS; }
    public boolean isRS384() { return this == RS384; }
    public boolean isRS512() { return this == RS512; }
    public boolean isECDHX25519() { return this == ECDH_X25519; }
    public boolean isECDHX448() { return this == ECDH_X448; }

    /** NIST curves P-256, P-384, P-521 */
    public boolean isNistECDSA() { return isECDSASecp256r1() || isECDSASecp384r1() || isECDSASecp521r1(); }
    /** Any ECDSA curve */
    public boolean isEC() { return isNistECDSA() || isECDSASecp256k1(); }
    /**
     * Includes RS256-PSS, whose Signature name differs, but all four constants share KeyFactory
     * "RSA".
     */
    public boolean isRSA() { return isRS256() || isRS256PSS() || isRS384() || isRS512(); }
    public boolean isKeyAgreement() { return isECDHX25519() || isECDHX448(); }
}
