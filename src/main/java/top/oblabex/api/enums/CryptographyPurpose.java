package top.oblabex.api.enums;

import lombok.Getter;

/**
 * The purposes a key of a DID serves; the value is a segment of the RocksDB key of a key mapping.
 */
@Getter
public enum CryptographyPurpose {
    MASTER("master", SignatureDerivationPath.MASTER, null),
    DIGITAL_SIGNATURE("digitalSignature", SignatureDerivationPath.DIGITAL_SIGNATURE, null),
    AUTHENTICATION("authentication", SignatureDerivationPath.AUTHENTICATION, null),
    ASSERTION_METHOD("assertionMethod", SignatureDerivationPath.ASSERTION_METHOD, null),
    CAPABILITY_INVOCATION("capabilityInvocation", SignatureDerivationPath.CAPABILITY_INVOCATION, null),
    CAPABILITY_DELEGATION("capabilityDelegation", SignatureDerivationPath.CAPABILITY_DELEGATION, null),
    KEY_AGREEMENT("keyAgreement", null, AgreementDerivationPath.KEY_AGREEMENT),
    KEY_DERIVATION("keyDerivation", null, AgreementDerivationPath.KEY_DERIVATION),
    SESSION_SPECIFIC("sessionSpecific", null, AgreementDerivationPath.SESSION_SPECIFIC);

    private final String value;
    private final SignatureDerivationPath signaturePath;
    private final AgreementDerivationPath agreementPath;

    CryptographyPurpose(String value, SignatureDerivationPath signaturePath, AgreementDerivationPath agreementPath) {
        this.value = value;
        this.signaturePath = signaturePath;
        this.agreementPath = agreementPath;
    }

    public boolean isMaster() { return this == MASTER; }
    public boolean isAuthentication() { return this == AUTHENTICATION; }
    public boolean isAssertionMethod() { return this == ASSERTION_METHOD; }
    public boolean isCapabilityInvocation() { return this == CAPABILITY_INVOCATION; }
    public boolean isCapabilityDelegation() { return this == CAPABILITY_DELEGATION; }

    /** The master key, plain signing and the four verification relationships */
    public boolean isAnySigningPurpose() { return signaturePath != null; }

    /** Key agreement, key derivation and session-specific keys */
    public boolean isAnyKeyAgreementPurpose() { return agreementPath != null; }

    /** No current purpose is a blockchain one */
    public boolean isBlockchainPurpose() { return false; }

    public SignatureDerivationPath toSignatureDerivationPath() { return signaturePath; }
    public AgreementDerivationPath toAgreementDerivationPath() { return agreementPath; }
    public BlockchainDerivationPath toBlockchainDerivationPath() { return null; }
}
