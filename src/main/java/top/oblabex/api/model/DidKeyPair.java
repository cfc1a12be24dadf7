package top.oblabex.api.model;

import java.security.PrivateKey;
import java.security.PublicKey;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyMultibase;

/**
 * A key pair of a DID, with its multibase forms.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidKeyPair {
    private String shortDid;
    private String keyId;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    /** Multibase private key: the raw seed for EdDSA, else PKCS#8 */
    private String mbPrivateKey;
    /** Multibase + multicodec public key */
    private String mbMcPublicKey;
    private CryptographicAlgorithm keyAlgorithm;
    private DidKeyMultibase keyMultibase;
}
