package top.oblabex.api.enums;

import lombok.Getter;

/**
 * BIP-44 derivation paths of blockchain purposes; no current purpose has one.
 */
@Getter
public enum BlockchainDerivationPath {
    ;

    private final String path;

    BlockchainDerivationPath(String path) {
        this.path = path;
    }
}
