/*
 * Carries one public key of a DID both as a key object and as multibase-multicodec text, together
 * with its algorithm, its multibase kind, the owning short DID and the key id; Lombok generates
 * the accessors and builder.
 */
package top.oblabex.api.model;

import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyMultibase;

/**
 * A public key of a DID.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidPublicKey {
    private String shortDid;
    private String keyId;
    private PublicKey publicKey;
    /** Multibase + multicodec public key */
    private String mbMcPublicKey;
    private CryptographicAlgorithm keyAlgorithm;
    private DidKeyMultibase keyMultibase;
}
