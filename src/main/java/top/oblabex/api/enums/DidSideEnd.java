package top.oblabex.api.enums;

/**
 * The parties of a DID exchange.
 */
public enum DidSideEnd {
    HOLDER,
    ISSUER,
    CERTIFIER,
    VERIFIER,
    RELYINGER
}
