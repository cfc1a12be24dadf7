package top.oblabex.core.widget;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidMethod;
import top.oblabex.api.exception.DidIPFSFailureException;
import top.oblabex.core.widget.adapter.ChangAnAdapter;
import top.oblabex.core.widget.adapter.EthereumAdapter;
import top.oblabex.core.widget.adapter.FiscoAdapter;
import top.oblabex.core.widget.adapter.IpfsAdapter;
import top.oblabex.core.widget.adapter.RuntimeCacheAdapter;

/**
 * Unified DID Resolution Layer
 * <p>
 * This layer manages multiple DID method adapters and delegates resolution/registration
 * calls to the appropriate adapter based on the DID method.
 *
 * @see DidAdapter
 * @see DidMethod
 */
@Slf4j
public final class UnifiedAdapter {
    
    /**
     * Supported adapters map: DID method -> Adapter
     */
    private final Map<String, DidAdapter> adapters = new ConcurrentHashMap<>();
    
    // 唯一实例
    private static volatile UnifiedAdapter uniqueInstance = null;
    
    /**
     * Private constructor for UnifiedAdapter, performing auto-registration
     */
    private UnifiedAdapter() {
        try {
            // RuntimeCacheAdapter
            this.registerAdapter(new RuntimeCacheAdapter());
            
            // StorageAdapter
            this.registerAdapter(new IpfsAdapter());
            
            // Chain adapters
            this.registerAdapter(new FiscoAdapter());
            this.registerAdapter(new ChangAnAdapter());
            this.registerAdapter(new EthereumAdapter());
            
            log.info("UnifiedAdapter initialized with {} adapters", adapters.size());
        } catch (Exception ex) {
            String errorMsg = ex.getMessage();
            // Only a RuntimeException whose message contains this exact text escapes as
            // DidIPFSFailureException, so the match depends on that wording. Any other failure is
            // logged and the instance is still built. Adapters registered before the failure stay
            // in the map.
            if (ex instanceof RuntimeException && errorMsg != null && errorMsg.contains("Couldn't connect to IPFS daemon")) {
                throw new DidIPFSFailureException(errorMsg, ex);
            }
            log.error("Failed to initialize UnifiedAdapter: {}", errorMsg, ex);
        }
    }
    
    /**
     * 获取单例实例
     *
     * @return UnifiedAdapter实例
     */
    public static UnifiedAdapter getInstance() {
        if (uniqueInstance == null) {
            synchronized (UnifiedAdapter.class) {
                // The first call runs the constructor, so DidIPFSFailureException surfaces here.
                if (uniqueInstance == null) {
                    uniqueInstance = new UnifiedAdapter();
                }
            }
        }
        return uniqueInstance;
    }
    
    /**
     * Register an adapter for DID method
     *
     * @param adapter DID method adapter instance
     */
    public void registerAdapter(DidAdapter adapter) {
        var method = adapter.getSupportedMethod();
        // Adapters are keyed by method value, so a later adapter for the same method replaces the
        // earlier one.
        this.adapters.put(method.getValue(), adapter);
        log.info("Registered adapter for DID method '{}': {}", method, adapter.getName());
    }
    
    /**
     * Get adapter for DID method
     *
     * @param method DID method
     * @return Optional adapter
     */
    public Optional<DidAdapter> getAdapter(String method) {
        // ConcurrentHashMap rejects null keys, so a null method throws NullPointerException
        // instead of returning empty.
        return Optional.ofNullable(this.adapters.get(method));
    }
    
    /**
     * Get all registered DID methods
     *
     * @return Set of registered methods
     */
    public Collection<String> getSupportedMethods() {
        // This is a live view of the map: later registrations appear in it, and removing a key
        // from it removes that adapter.
        return this.adapters.keySet();
    }
    
    /**
     * Get all registered adapters
     *
     * @return Collection of adapters
     */
    public Collection<DidAdapter> getAllAdapters() {
        return this.adapters.values();
    }
    
    /**
     * Unregister an adapter
     *
     * @param method DID method to remove
     */
    public void unregisterAdapter(String method) {
        // An unknown method leaves the map unchanged but is still logged.
        this.adapters.remove(method);
        log.info("Unregistered adapter for DID method: {}", method);
    }

}
