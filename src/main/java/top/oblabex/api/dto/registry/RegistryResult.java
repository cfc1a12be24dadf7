package top.oblabex.api.dto.registry;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.model.DidDocument;

/**
 * Result of registering a DID document.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RegistryResult {

    /** Registered document */
    private DidDocument document;

    /** Registration metadata */
    private RegistryMetadata metadata;
}
