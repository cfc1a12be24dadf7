package top.oblabex.api.dto.resolver;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.model.DidDocument;

/**
 * Result of resolving a DID; a null document means not found or failed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ResolutionResult {

    /** Resolved document, null when not found or on error */
    private DidDocument didDocument;

    /** Metadata of the resolution */
    private ResolutionMetadata resolutionMetadata;

    /** Metadata of the document */
    private DocumentMetadata documentMetadata;
}
