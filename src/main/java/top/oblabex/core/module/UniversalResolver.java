package top.oblabex.core.module;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

import top.oblabex.api.dto.resolver.DocumentMetadata;
import top.oblabex.api.dto.resolver.ResolutionMetadata;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.OblaBexException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.resolver.ResolutionCache;
import top.oblabex.core.widget.DidAdapter;
import top.oblabex.core.widget.UnifiedAdapter;

/**
 * Universal DID Resolver that resolves a DID by trying a chain of adapters in order.
 * 
 * <p><strong>Resolution Chain:</strong></p>
 * <ol>
 *   <li><strong>Primary method</strong> - The adapter of the DID's own method (skipped for did:key)</li>
 *   <li><strong>runtimeCache</strong> - Runtime cache</li>
 *   <li><strong>IPFS</strong> - Decentralized storage</li>
 *   <li><strong>FISCO</strong> - Consortium blockchain</li>
 *   <li><strong>CHANG_AN</strong> - Chang'an chain adapter</li>
 *   <li><strong>ETHR</strong> - Ethereum DID, for cross-chain scenarios</li>
 * </ol>
 * 
 * <p>Each adapter call is bounded by a timeout, every tried adapter is tracked for
 * error reporting, and successful results are cached unless the cache is disabled.</p>
 * 
 * @see ResolutionRequest Input parameters
 * @see ResolutionResult Output with DID Document and metadata
 */
@Slf4j
public final class UniversalResolver {

    @Value("${oblabex.resolver.cache.enabled:true}")
    private boolean cacheEnabled = true;

    @Value("${oblabex.resolver.cache.ttl.seconds:300}")
    private int cacheTtlSeconds = 300;

    @Value("${oblabex.resolver.timeout.ms:30000}")
    private long resolveTimeoutMs = 30000;

    @Value("${oblabex.resolver.max.concurrent.resolves:100}")
    private int maxConcurrentResolves = 100;

    private final UnifiedAdapter unifiedAdapter;
    /**
     * Each resolver instance owns its own cache, keyed by the DID string taken from the request.
     * Declared after cacheTtlSeconds, so its initialiser reads the TTL above; a Spring bean
     * rebuilds it with the injected TTL.
     */
    private ResolutionCache cache = new ResolutionCache(cacheTtlSeconds);
    private final java.util.concurrent.ExecutorService executor;

    /**
     * Creates a resolver backed by the shared unified adapter.
     */
    public UniversalResolver() {
        this.unifiedAdapter = UnifiedAdapter.getInstance();
        // At most maxConcurrentResolves threads run adapter calls, further calls wait in the queue,
        // and idle threads end after 60 s. resolve cancels an adapter call that times out.
        java.util.concurrent.ThreadPoolExecutor pool = new java.util.concurrent.ThreadPoolExecutor(
                maxConcurrentResolves, maxConcurrentResolves, 60L, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>());
        pool.allowCoreThreadTimeOut(true);
        this.executor = pool;
    }

    /**
     * Applies the injected cache TTL when the resolver is built as a Spring bean.
     */
    @jakarta.annotation.PostConstruct
    void applyCacheTtl() {
        this.cache = new ResolutionCache(cacheTtlSeconds);
    }

    /**
     * Resolves a DID by iterating through the resolution chain based on DID method.
     * Implements fallback mechanism: tries the DID-specific adapter first,
     * then falls back to the remaining adapters in the chain if an attempt fails.
     *
     * @param request the resolution request containing DID and options
     * @return resolved DID Document with metadata
     */
    public ResolutionResult resolve(ResolutionRequest request) {
        // One start time serves the whole call, so every duration below is measured from here,
        // across all adapters tried.
        long startTime = System.currentTimeMillis();
        String shortDid = request.getDid();

        // Parse DID to get method
        DidIdentity didIdentity = DidIdentity.parseFrom(shortDid);
        if (didIdentity == null) {
            log.error("Invalid DID[{}] for resolution.", shortDid);
            return buildErrorResult(shortDid, "Invalid DID format", System.currentTimeMillis() - startTime);
        }

        log.info("Resolving the DID[{}] with forceRefresh[{}].", shortDid, request.isForceRefresh());

        // Check cache first (unless disabled or force refresh)
        if (cacheEnabled && !request.isForceRefresh()) {
            // Force refresh only skips this read; a successful resolution still overwrites the
            // cache entry. An entry without a DID Document counts as a miss.
            ResolutionResult cached = cache.get(shortDid);
            if (cached != null && cached.getDidDocument() != null) {
                log.debug("Cache hit for the DID[{}].", shortDid);
                // The cached result is returned unchanged, so its retrieved time and durationMs
                // describe the resolution that filled the cache, not this call.
                return cached;
            }
        }

        // Get the list of adapters to try based on the DID method
        java.util.List<DidAdapter> resolutionChain = getResolutionChainAdapters(didIdentity.getMethod());

        // The chain is empty when no adapter is registered for any method in it. This is reported
        // as a notFound result, not thrown.
        if (resolutionChain.isEmpty()) {
            log.error("No adapter found for resolution chain for DID[{}].", shortDid);
            return buildErrorResult(shortDid, "No adapter available for resolution",
                    System.currentTimeMillis() - startTime);
        }

        log.debug("Resolution chain order for the DID[{}]: {}", shortDid,
                resolutionChain.stream().map(DidAdapter::getName).toList());

        // Try each adapter in the resolution chain until one succeeds
        ResolutionResult finalResult = null;
        DidAdapter successfulAdapter = null;
        // Records every adapter attempted, including those that returned nothing, threw or timed
        // out, for the final error message.
        java.util.List<String> triedAdapters = new java.util.ArrayList<>();

        for (DidAdapter adapter : resolutionChain) {
            String adapterName = adapter.getName();
            triedAdapters.add(adapterName);

            // Adapt the DID method for this adapter
            DidIdentity adaptedDidIdentity = didIdentity.newIdentityOfKeyParamType(adapter.getSupportedMethod());
            log.debug("Trying next adapter[{}] for the DID[{}] with adapted to: {}", adapterName, shortDid,
                    adaptedDidIdentity.toShortDidString());

            // Each adapter call is bounded separately, so the worst case adds up: a full chain of
            // six adapters at the default 30000 ms can block for about 180 s. Timeouts and adapter
            // exceptions land in the catch and move on to the next adapter; an interrupt stops.
            java.util.concurrent.Future<ResolutionResult> future = executor.submit(() -> adapter.resolve(adaptedDidIdentity));
            try {
                // The timed get bounds the wait for this adapter
                ResolutionResult result = future.get(resolveTimeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
                // Elapsed since the start of resolve, so it includes time spent in earlier
                // adapters that failed.
                long resolveTimeMs = System.currentTimeMillis() - startTime;

                // A result with no DID Document counts as a miss, the same as a null result.
                if (result != null && result.getDidDocument() != null) {
                    log.info("DID[{}] resolved successfully by the adapter[{}] in {} ms.", shortDid, adapterName,
                            resolveTimeMs);
                    finalResult = result;
                    successfulAdapter = adapter;
                    break;  // Success - stop trying other adapters
                } else {
                    log.debug("Adapter[{}] returned no DID Document for the DID[{}].", adapterName, shortDid);
                    // Continue to next adapter in chain
                }
            } catch (InterruptedException ex) {
                // Keep the interrupt status for the caller and stop trying further adapters
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ex) {
                log.warn("Adapter[{}] failed to resolve the DID[{}]: {}", adapterName, shortDid, ex.getMessage());
                // Continue to next adapter in chain
            } finally {
                // Stops an adapter call still running past the timeout; a finished one is unaffected
                future.cancel(true);
            }
        }

        long totalTimeMs = System.currentTimeMillis() - startTime;

        if (finalResult != null && finalResult.getDidDocument() != null) {
            // Build complete result with metadata
            ResolutionResult completeResult = buildCompleteResult(shortDid, finalResult, totalTimeMs);

            // Cache the result for future lookups (unless disabled)
            if (cacheEnabled) {
                cache.put(shortDid, completeResult);
            }

            // Log when the DID came from an adapter other than the runtime cache
            if (successfulAdapter != null && !DidMethod.RUNTIME_CACHE.equals(successfulAdapter.getSupportedMethod())) {
                log.info("DID[{}] found from adapter[{}], and cached for future lookups.", shortDid,
                        successfulAdapter.getName());
            }

            return completeResult;
        }

        // All adapters failed - DID not found
        log.warn("DID[{}] not found in any adapter. Tried: {}", shortDid, triedAdapters);
        // Every failure ends as error notFound, whether adapters found nothing, threw or timed
        // out. Only the message lists the adapters tried. This result is not cached.
        return buildErrorResult(shortDid,
                String.format("DID not found in any adapter. Tried: %s", triedAdapters),
                totalTimeMs);
    }

    /**
     * Get the ordered list of adapters to try for DID resolution.
     * Returns the primary adapter for the DID method plus fallback adapters.
     * 
     * <p>For Key DIDs (did:key) the primary method is skipped and only the
     * fallback chain is used.</p>
     * 
     * Fallback chain:
     * 1. runtimeCache - Runtime cache
     * 2. IPFS - Decentralized storage
     * 3. FISCO - Consortium blockchain
     * 4. CHANG_AN - Chang'an chain
     * 5. ETHR - Ethereum DID (for cross-chain scenarios)
     *
     * @param primaryMethod the DID method from the DID string
     * @return ordered list of adapters to try
     */
    private java.util.List<DidAdapter> getResolutionChainAdapters(DidMethod primaryMethod) {
        // Define the default fallback chain order
        DidMethod[] fallbackMethods = {
                DidMethod.RUNTIME_CACHE,     // Runtime cache
                DidMethod.IPFS,              // Decentralized storage
                DidMethod.FISCO,             // Consortium blockchain
                DidMethod.CHANG_AN,          // Chang'an chain
                DidMethod.ETHR               // Ethereum DID for cross-chain
        };

        // Put primary method first, then fallbacks (excluding primary if already included)
        java.util.List<DidMethod> resolutionOrder = new java.util.ArrayList<>();

        // Key DIDs have no dedicated adapter; they rely on the fallback chain
        if (!primaryMethod.isKey()) {
            resolutionOrder.add(primaryMethod);
        }

        // Add fallback methods
        for (DidMethod method : fallbackMethods) {
            // Skipping the primary keeps each method once. For example, primary IPFS gives IPFS,
            // RUNTIME_CACHE, FISCO, CHANG_AN, ETHR, and a key DID gives the five fallbacks alone.
            if (method != primaryMethod && !resolutionOrder.contains(method)) {
                resolutionOrder.add(method);
            }
        }

        // Get adapters for each method in order
        java.util.List<DidAdapter> adapters = new java.util.ArrayList<>();

        for (DidMethod method : resolutionOrder) {
            // Adapters are looked up by the method's string value. A method with no registered
            // adapter is dropped, so the chain can be shorter than the order, or empty.
            java.util.Optional<DidAdapter> adapterOpt = unifiedAdapter.getAdapter(method.getValue());
            if (adapterOpt.isPresent()) {
                adapters.add(adapterOpt.get());
                log.debug("Added adapter '{}' for method '{}' to resolution chain",
                        adapterOpt.get().getName(), method.getValue());
            } else {
                log.debug("Adapter not available for method: {}", method.getValue());
            }
        }

        log.debug("Resolution chain for method {}: {}", primaryMethod,
                adapters.stream().map(DidAdapter::getName).toList());

        return adapters;
    }

    /**
     * Get the resolved adapter based on the DID method - returns the first in the chain.
     * This method is deprecated in favor of getResolutionChainAdapters.
     *
     * @param primaryMethod the DID method from the DID string
     * @return the DID adapter to use for resolution
     * @deprecated Use getResolutionChainAdapters instead
     */
    @Deprecated
    private DidAdapter findResolvedChainAdapter(DidMethod primaryMethod) {
        java.util.List<DidAdapter> adapters = getResolutionChainAdapters(primaryMethod);
        if (adapters.isEmpty()) {
            throw new OblaBexException(String.format("No adapter found for resolution chain for method: %s", primaryMethod));
        }
        return adapters.get(0);
    }

    /**
     * Build a complete ResolutionResult with metadata.
     *
     * @param shortDid         the resolved DID
     * @param adapterResult    result from the adapter
     * @param resolveTimeMs    resolution time in milliseconds
     * @return complete ResolutionResult
     */
    private ResolutionResult buildCompleteResult(String shortDid, ResolutionResult adapterResult, long resolveTimeMs) {
        // Build resolution metadata
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .did(shortDid)
                .contentType("application/did+json")
                .retrieved(java.time.Instant.now().toString())
                .durationMs(resolveTimeMs)
                .build();

        // Build document metadata (may be null from adapter, create empty if needed)
        DocumentMetadata docMetadata = adapterResult.getDocumentMetadata();
        // When the adapter gives no document metadata, created is set to now, which is the time of
        // this resolution, not of the document.
        if (docMetadata == null) {
            docMetadata = DocumentMetadata.builder()
                    .created(java.time.Instant.now().toString())
                    .build();
        }

        // Only the DID Document and document metadata come from the adapter's result. Its
        // resolution metadata is replaced by the one built here, whose durationMs covers the whole
        // chain.
        return ResolutionResult.builder()
                .didDocument(adapterResult.getDidDocument())
                .resolutionMetadata(metadata)
                .documentMetadata(docMetadata)
                .build();
    }

    /**
     * Build an error ResolutionResult.
     *
     * @param shortDid      the DID
     * @param errorMessage  error message
     * @param resolveTimeMs resolution time in milliseconds
     * @return error ResolutionResult
     */
    private ResolutionResult buildErrorResult(String shortDid, String errorMessage, long resolveTimeMs) {
        // The error code is always notFound, including when no adapter was available at all.
        ResolutionMetadata metadata = ResolutionMetadata.builder()
                .did(shortDid)
                .contentType("application/did+json")
                .retrieved(java.time.Instant.now().toString())
                .error("notFound")
                .errorMessage(errorMessage)
                .durationMs(resolveTimeMs)
                .build();

        // Error results carry no DID Document, so resolve never caches them and the cache-hit
        // check would reject them anyway.
        return ResolutionResult.builder()
                .resolutionMetadata(metadata)
                .build();
    }

}
