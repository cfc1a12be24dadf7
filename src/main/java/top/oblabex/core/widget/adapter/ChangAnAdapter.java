/*
 * Plugs a chain-backed DID method into the shared DidAdapter contract as the Spring bean
 * widgetChangAnAdapter, reporting a fixed name and the CHANG_AN method. resolve passes the
 * identifier part of a DidIdentity to queryFromBlockchain. A null answer becomes a notFound
 * result, any thrown exception becomes a resolutionError result, and a document is wrapped with
 * method metadata and timing. register writes a log line and echoes the given document in a
 * RegistryResult. Every result carries elapsed milliseconds measured from a start time taken at
 * method entry.
 */
package top.oblabex.core.widget.adapter;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import top.oblabex.api.dto.registry.RegistryMetadata;
import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.widget.DidAdapter;

/**
 * 长安链（ChangAn）区块链适配器。
 */
@Slf4j
@Component("widgetChangAnAdapter")
public class ChangAnAdapter implements DidAdapter {

    /**
     * Injected from configuration, falling back to a built-in local default when the property is
     * absent.
     */
    @Value("${oblabex.adapter.changan.endpoint:http://localhost:8081}")
    private String endpoint;

    /**
     * Defaults to an empty string, so an unset property appears as an empty chainId in the method
     * metadata of a successful resolution.
     */
    @Value("${oblabex.adapter.changan.chain-id:}")
    private String chainId;

    /**
     * Fixed label for this adapter, separate from the bean name given in the component annotation.
     */
    @Override
    public String getName() {
        return "changan-adapter";
    }

    @Override
    public DidMethod getSupportedMethod() {
        // Ties this adapter to the CHANG_AN value of DidMethod.
        return DidMethod.CHANG_AN;
    }

    @Override
    public ResolutionResult resolve(DidIdentity didIdentity) {
        log.debug("Resolving DID on ChangAn blockchain: {}", didIdentity);

        // Taken before any work, so durationMs in every returned result covers the whole call,
        // including the not-found and error results.
        long startTime = System.currentTimeMillis();
        // The method-specific identifier goes to the chain query, while the full string form of
        // the DID is kept for log lines and error messages.
        String identifier = didIdentity.getIdentifier();
        String did = didIdentity.toString();

        try {
            DidDocument document = queryFromBlockchain(identifier);

            // A missing document is reported as notFound rather than as an error, and that result
            // has no document or document metadata.
            if (document == null) {
                return createNotFoundResult(did, startTime);
            }

            // Records where the document came from: the chain label, the configured chain id and
            // the identifier that was queried.
            Map<String, Object> methodMetadata = new HashMap<>();
            methodMetadata.put("blockchain", "changan");
            methodMetadata.put("chainId", chainId);
            methodMetadata.put("identifier", identifier);

            // created is stamped with the time of this resolution, not with a time read from the
            // chain.
            DocumentMetadata docMetadata = DocumentMetadata.builder()
                    .created(Instant.now().toString())
                    .method(methodMetadata)
                    .build();

            // durationMs is computed while the result is being built, so it also covers the
            // metadata assembly above.
            return ResolutionResult.builder()
                    .didDocument(document)
                    .resolutionMetadata(ResolutionMetadata.builder()
                            .contentType("application/did+json")
                            .retrieved(Instant.now().toString())
                            .durationMs(System.currentTimeMillis() - startTime)
                            .build())
                    .documentMetadata(docMetadata)
                    .build();

        } catch (Exception e) {
            // Catching Exception turns any failure in the query or in building the result into a
            // returned result instead of a thrown one.
            log.error("Failed to resolve DID on ChangAn: {}", did, e);
            return createErrorResult(did, e.getMessage(), startTime);
        }
    }

    @Override
    public RegistryResult register(DidDocument document) {
        // 当前仅记录日志，不写入链上
        long startTime = System.currentTimeMillis();

        // The short DID string is used only for the log line; the same document object is then set
        // on the result.
        String did = document.toShortDidString();
        log.info("Registering DID Document by the DID[{}] into runtime cache.", did);

        // Measured right after the log call, so it covers only that step.
        long durationMs = System.currentTimeMillis() - startTime;

        return RegistryResult.builder()
                .document(document)
                .metadata(RegistryMetadata.builder()
                        .contentType("application/did+json")
                        .submitted(Instant.now().toString())
                        .durationMs(durationMs)
                        .build())
                .build();
    }

    // 尚未接入链上查询，始终返回 null
    private DidDocument queryFromBlockchain(String identifier) {
        log.debug("Querying ChangAn blockchain for identifier: {}", identifier);
        return null;
    }

    /**
     * Builds a metadata-only result with error code notFound and a message naming the chain and
     * the full DID.
     */
    private ResolutionResult createNotFoundResult(String did, long startTime) {
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error("notFound")
                        .errorMessage("DID not found on ChangAn: " + did)
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .build();
    }

    /**
     * Same shape as the not-found result, but the code is resolutionError and the exception's
     * message is passed through as is, which is null if the exception had none.
     */
    private ResolutionResult createErrorResult(String did, String errorMessage, long startTime) {
        return ResolutionResult.builder()
                .resolutionMetadata(ResolutionMetadata.builder()
                        .contentType("application/did+json")
                        .retrieved(Instant.now().toString())
                        .error("resolutionError")
                        .errorMessage(errorMessage)
                        .durationMs(System.currentTimeMillis() - startTime)
                        .build())
                .build();
    }
}
