package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.DidKeyType;

/**
 * A verification method of a DID document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class VerificationMethod {
    /** Full DID of the key */
    private String id;
    private DidKeyType type;
    /** Short DID of the controller */
    private String controller;
    private String publicKeyMultibase;
    private String publicKeyBase58;
    private String publicKeyPem;
    private Map<String, Object> publicKeyJwk;
}
