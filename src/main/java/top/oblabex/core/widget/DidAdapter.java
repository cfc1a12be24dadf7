package top.oblabex.core.widget;

import java.util.Map;

import top.oblabex.api.dto.registry.RegistryResult;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.DidIdentity;

/**
 * DID Resolution Adapter interface for different DID methods.
 * <p>
 * Each adapter implements resolution and registration logic for a specific
 * DID method.
 */
public interface DidAdapter {

    /**
     * Get the human-readable name of this adapter.
     *
     * @return The adapter name
     */
    String getName();

    /**
     * Get the DID method this adapter supports.
     *
     * @return The supported DID method
     */
    DidMethod getSupportedMethod();

    /**
     * Resolve a DID to its corresponding DID Document.
     *
     * @param did The parsed DID identity
     * @return The resolution result
     */
    ResolutionResult resolve(DidIdentity did);

    /**
     * Register a new DID Document.
     *
     * @param document The DID Document to register
     * @return A status indicating the registration outcome
     */
    RegistryResult register(DidDocument document);

    /**
     * Check if this adapter is currently available/healthy.
     *
     * @return true if the adapter can handle requests
     */
    default boolean isHealthy() {
        // Adapters that do not override this always report healthy, so callers get no outage
        // signal from them.
        return true;
    }

    /**
     * Get adapter-specific configuration.
     *
     * @return A map of configuration values
     */
    default Map<String, Object> getConfig() {
        // Returns an immutable empty map, so callers must copy it before adding entries.
        return Map.of();
    }

    /**
     * Check if this adapter supports batch operations.
     *
     * @return true if batch operations are supported
     */
    default boolean supportsBatch() {
        // Batch support is off unless an adapter overrides this, so callers check it before
        // batching.
        return false;
    }

}
