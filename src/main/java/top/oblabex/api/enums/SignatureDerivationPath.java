/*
 * Gives each signing purpose its own path. All of them share the second segment 0', unlike the
 * agreement paths' 1', and they differ only in the third segment.
 */
package top.oblabex.api.enums;

import lombok.Getter;

/**
 * BIP-32 style derivation paths of the signing purposes.
 */
@Getter
public enum SignatureDerivationPath {
    MASTER("m/44'/0'/0'/0/0"),
    DIGITAL_SIGNATURE("m/44'/0'/1'/0/0"),
    AUTHENTICATION("m/44'/0'/2'/0/0"),
    ASSERTION_METHOD("m/44'/0'/3'/0/0"),
    CAPABILITY_INVOCATION("m/44'/0'/4'/0/0"),
    CAPABILITY_DELEGATION("m/44'/0'/5'/0/0");

    private final String path;

    SignatureDerivationPath(String path) {
        this.path = path;
    }
}
