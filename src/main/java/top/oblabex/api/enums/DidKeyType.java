/*
 * Lists the W3C verification method types. Jackson writes each constant as its value and reads
 * back either that value or the constant name, and any other text throws.
 */
package top.oblabex.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * W3C verification method types; the value is the JSON form of {@code VerificationMethod.type}.
 */
@Getter
public enum DidKeyType {
    ED25519_VERIFICATION_KEY_2020("Ed25519VerificationKey2020"),
    X25519_KEY_AGREEMENT_KEY_2020("X25519KeyAgreementKey2020"),
    ECDSA_SECP256K1_VERIFICATION_KEY_2019("EcdsaSecp256k1VerificationKey2019"),
    JSON_WEB_KEY_2020("JsonWebKey2020"),
    MULTIKEY("Multikey");

    @JsonValue
    private final String value;

    DidKeyType(String value) {
        this.value = value;
    }

    @JsonCreator
    public static DidKeyType fromValue(String value) {
        for (DidKeyType keyType : values()) {
            // Matching is case-sensitive. For example, "Multikey" and "MULTIKEY" both give
            // MULTIKEY, while "multikey" throws.
            if (keyType.value.equals(value) || keyType.name().equals(value)) {
                return keyType;
            }
        }
        throw new IllegalArgumentException("Unknown DID key type: " + value);
    }
}
