package top.oblabex.core.resolver;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Resolver Configuration.
 * 
 * Configuration properties for the DID resolver.
 */
@Data
@Component
@ConfigurationProperties(prefix = "oblabex.resolver")
public class ResolverConfig {

    /**
     * Enable resolution caching.
     */
    private boolean cacheEnabled = true;

    /**
     * Cache TTL in seconds.
     */
    private int cacheTtlSeconds = 300;

    /**
     * Resolution timeout in milliseconds.
     */
    private long resolveTimeoutMs = 30000;

    /**
     * Maximum concurrent resolutions.
     */
    private int maxConcurrentResolves = 100;
}
