package top.oblabex.core.resolver;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.core.adapter.AdapterRegistry;
import top.oblabex.core.adapter.DIDAdapter;
import top.oblabex.core.exception.OblaBexException;

/**
 * Universal DID Resolver Service.
 * 
 * Routes resolution requests to appropriate method adapters.
 * 
 * DID Resolution Flow:
 * 1. Parse DID method from identifier
 * 2. Get appropriate adapter from registry
 * 3. Call adapter.resolve()
 * 4. Build complete ResolutionResult with metadata
 * 5. Cache result
 * 6. Return to client
 */
@Slf4j
@Service
public class UniversalResolver {

    private final AdapterRegistry adapterRegistry;
    private final ResolutionCache cache;
    private final ResolverConfig config;

    /**
     * Thread pool for async resolution, of at most maxConcurrentResolves threads.
     */
    private final ExecutorService executor;

    public UniversalResolver(AdapterRegistry adapterRegistry, ResolutionCache cache, ResolverConfig config) {
        this.adapterRegistry = adapterRegistry;
        this.cache = cache;
        this.config = config;
        this.executor = Executors.newFixedThreadPool(config.getMaxConcurrentResolves());
    }

    /**
     * Stops the pool when the application context closes, interrupting resolutions still running.
     */
    @PreDestroy
    public void shutdown() {
        executor.shutdownNow();
    }

    /**
     * Resolve a DID to a DID Document.
     * 
     * @param request Resolution request containing DID
     * @return ResolutionResult with DID Document and metadata
     */
    public ResolutionResult resolve(ResolutionRequest request) {
        // Timing starts before the cache check, so durationMs covers the adapter wait.
        long startTime = System.currentTimeMillis();
        String did = request.getDid();

        log.info("Resolving DID: {} (forceRefresh: {})", did, request.isForceRefresh());

        // 1. Parse method from DID, so a malformed DID is refused before the cache lookup
        String method = extractMethod(did);

        // 2. Check cache
        if (config.isCacheEnabled() && !request.isForceRefresh()) {
            // A cached result is returned as stored, so its retrieved time and durationMs describe
            // the original resolution. forceRefresh skips this read, but the fresh result is still
            // written back while the cache is enabled.
            ResolutionResult cached = cache.get(did);
            if (cached != null) {
                log.debug("Cache hit for DID: {}", did);
                return cached;
            }
        }

        // 3. Get adapter
        DIDAdapter adapter = adapterRegistry.getAdapter(method)
                .orElseThrow(() -> new OblaBexException("Unsupported DID method: " + method));

        // 4. Resolve using adapter
        Future<ResolutionResult> future = executor.submit(() -> adapter.resolve(did));
        try {
            // A malformed DID or an unsupported method throws before this try and reaches the
            // caller as OblaBexException. Only adapter failures and timeouts become error results.
            // After resolveTimeoutMs (30000 by default) get() throws TimeoutException, and the
            // adapter task is cancelled below.
            ResolutionResult result = future.get(config.getResolveTimeoutMs(), TimeUnit.MILLISECONDS);

            long resolveTimeMs = System.currentTimeMillis() - startTime;
            
            // 5. Build complete result with standard metadata
            ResolutionResult completeResult = buildCompleteResult(result, resolveTimeMs);
            
            // 6. Cache result
            if (config.isCacheEnabled() && result.getDidDocument() != null) {
                // The entry is keyed by the DID exactly as requested.
                cache.put(did, completeResult);
            }

            log.info("DID resolved successfully: {} in {} ms", did, resolveTimeMs);
            return completeResult;

        } catch (Exception e) {
            // Interrupts the adapter task if it still runs, so a timed-out task frees its thread.
            future.cancel(true);
            log.error("Failed to resolve DID: {}", did, e);
            // An adapter exception arrives wrapped in ExecutionException, so the message text
            // includes the cause's class name.
            return buildErrorResult(did, e.getMessage(), System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Extract method from DID string.
     * DID format: did:method:method-specific-id
     */
    private String extractMethod(String did) {
        if (did == null || !did.startsWith("did:")) {
            throw new OblaBexException("Invalid DID format: " + did);
        }

        // The search starts at index 4, just past "did:". For "did:web:example.com" this gives 7,
        // so the method is "web".
        int endIdx = did.indexOf(':', 4);
        if (endIdx == -1) {
            throw new OblaBexException("Invalid DID format: missing method");
        }

        return did.substring(4, endIdx);
    }

    /**
     * Build complete ResolutionResult with standard W3C metadata.
     */
    private ResolutionResult buildCompleteResult(ResolutionResult adapterResult, long resolveTimeMs) {
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .durationMs(resolveTimeMs)
                .build();

        // Use adapter-provided document metadata, or a default one if absent
        DocumentMetadata docMetadata = adapterResult.getDocumentMetadata();
        // The adapter's document metadata is kept, but its resolution metadata is always replaced.
        if (docMetadata == null) {
            docMetadata = DocumentMetadata.builder()
                    .created(Instant.now().toString())
                    .build();
        }

        return ResolutionResult.builder()
                .didDocument(adapterResult.getDidDocument())
                .resolutionMetadata(metadata)
                .documentMetadata(docMetadata)
                .build();
    }

    /**
     * Build error ResolutionResult.
     */
    private ResolutionResult buildErrorResult(String did, String errorMessage, long resolveTimeMs) {
        // Every failure, including a timeout, is reported with the code "notFound".
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .contentType("application/did+json")
                .retrieved(Instant.now().toString())
                .error("notFound")
                .errorMessage(errorMessage)
                .durationMs(resolveTimeMs)
                .build();

        return ResolutionResult.builder()
                .resolutionMetadata(metadata)
                .build();
    }
}
