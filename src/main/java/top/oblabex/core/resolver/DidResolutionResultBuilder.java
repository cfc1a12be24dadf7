/*
 * Turns a DID Document, or an error code and message, into a ResolutionResult. Both success paths
 * stamp resolution metadata with the JSON DID content type, the current time as retrieved and the
 * caller's durationMs, then add document metadata. The error path fills only resolution metadata
 * and logs a warning. notFound is error with a fixed code and a message built from the DID.
 */
package top.oblabex.core.resolver;

import java.time.Instant;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.model.DidDocument;

/**
 * DID Resolution Result Builder.
 * 
 * Builds ResolutionResult in W3C DID Resolution format.
 * Separates successful resolution from error cases.
 */
@Slf4j
@Component
public class DidResolutionResultBuilder {

    /**
     * Build successful resolution result.
     */
    public ResolutionResult success(DidDocument didDocument, long durationMs) {
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .durationMs(durationMs)
                .build();

        // created is the time of this call, not a time read from the document; it comes from a
        // second Instant.now() call, so it may differ slightly from retrieved.
        DocumentMetadata docMetadata = DocumentMetadata.builder()
                .created(Instant.now().toString())
                .build();

        return ResolutionResult.builder()
                .didDocument(didDocument)
                .resolutionMetadata(metadata)
                .documentMetadata(docMetadata)
                .build();
    }

    /**
     * Build successful resolution result with method-specific metadata.
     */
    public ResolutionResult successWithMethodMetadata(DidDocument didDocument, 
                                                     Map<String, Object> methodMetadata,
                                                     long durationMs) {
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .durationMs(durationMs)
                .build();

        // methodMetadata is attached as given, under document metadata rather than resolution
        // metadata.
        DocumentMetadata docMetadata = DocumentMetadata.builder()
                .created(Instant.now().toString())
                .method(methodMetadata)
                .build();

        return ResolutionResult.builder()
                .didDocument(didDocument)
                .resolutionMetadata(metadata)
                .documentMetadata(docMetadata)
                .build();
    }

    /**
     * Build error resolution result.
     */
    public ResolutionResult error(String did, String errorCode, String errorMessage, long durationMs) {
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .error(errorCode)
                .errorMessage(errorMessage)
                .durationMs(durationMs)
                .build();

        // The DID is not logged itself; it shows up only inside the message, as notFound puts it
        // there.
        log.warn("DID resolution failed: {} - {}", errorCode, errorMessage);

        // Neither a didDocument nor documentMetadata is set here, so the error code carries the
        // outcome.
        return ResolutionResult.builder()
                .resolutionMetadata(metadata)
                .build();
    }

    /**
     * Build not found error.
     */
    public ResolutionResult notFound(String did, long durationMs) {
        // For example, "did:example:1" gives code "notFound" and message "DID not found:
        // did:example:1".
        return error(did, "notFound", "DID not found: " + did, durationMs);
    }
}
