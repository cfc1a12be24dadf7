package top.oblabex.api.dto.registry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;

/**
 * Request to register a DID document through the adapter of a DID method.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegistryRequest {

    /** Short DID of the document */
    private String did;

    /** Document to register */
    private DidDocument document;

    /** DID method whose adapter registers the document */
    private DidMethod method;
}
