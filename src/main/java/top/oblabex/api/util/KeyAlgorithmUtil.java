package top.oblabex.api.util;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyType;

/**
 * Picks the verification method type of a key algorithm.
 */
public final class KeyAlgorithmUtil {

    private KeyAlgorithmUtil() {
    }

    /**
     * The default verification method type of the algorithm, without a JWK.
     */
    public static DidKeyType getDefaultKeyType(CryptographicAlgorithm keyAlgorithm) {
        return getDefaultKeyType(keyAlgorithm, null);
    }

    /**
     * The default verification method type of the algorithm; algorithms without a dedicated type
     * give {@code JsonWebKey2020} when a JWK is given and {@code Multikey} otherwise.
     *
     * @param jwkJson JWK as a JSON string, may be null
     */
    public static DidKeyType getDefaultKeyType(CryptographicAlgorithm keyAlgorithm, String jwkJson) {
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            return DidKeyType.ED25519_VERIFICATION_KEY_2020;
        }
        if (keyAlgorithm == CryptographicAlgorithm.ECDH_X25519) {
            return DidKeyType.X25519_KEY_AGREEMENT_KEY_2020;
        }
        if (keyAlgorithm == CryptographicAlgorithm.ECDSA_Secp256k1) {
            return DidKeyType.ECDSA_SECP256K1_VERIFICATION_KEY_2019;
        }
        return jwkJson != null ? DidKeyType.JSON_WEB_KEY_2020 : DidKeyType.MULTIKEY;
    }
}
