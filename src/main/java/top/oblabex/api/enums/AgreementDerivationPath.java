package top.oblabex.api.enums;

import lombok.Getter;

/**
 * BIP-32 style derivation paths of the key-agreement purposes.
 */
@Getter
public enum AgreementDerivationPath {
    KEY_AGREEMENT("m/44'/1'/0'/0/0"),
    KEY_DERIVATION("m/44'/1'/1'/0/0"),
    SESSION_SPECIFIC("m/44'/1'/2'/0/0");

    private final String path;

    AgreementDerivationPath(String path) {
        this.path = path;
    }
}
