package top.oblabex.core.resolver;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import top.oblabex.api.dto.resolver.ResolutionResult;

/**
 * Resolution Cache.
 * 
 * Caches DID resolution results to improve performance.
 * Uses Caffeine cache with the configured TTL.
 */
@Slf4j
@Component
public class ResolutionCache {

    private final Cache<String, ResolutionResult> cache;
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);

    public ResolutionCache() {
        this(300);
    }

    @Autowired
    public ResolutionCache(ResolverConfig config) {
        this(config.getCacheTtlSeconds());
    }

    public ResolutionCache(long ttlSeconds) {
        // Entries expire ttlSeconds after they are written, and reads do not extend that time.
        // Beyond 10000 entries, Caffeine evicts by its size policy.
        this.cache = Caffeine.newBuilder()
                .maximumSize(10000)  // Max 10000 entries
                .expireAfterWrite(Duration.ofSeconds(ttlSeconds))  // TTL, 300 seconds by default
                .recordStats()
                .build();
        
        log.info("ResolutionCache initialized with max size 10000, TTL {} seconds", ttlSeconds);
    }

    /**
     * Get cached resolution result.
     * 
     * @param did DID to look up
     * @return Cached result or null if not found/expired
     */
    public ResolutionResult get(String did) {
        // This only looks the DID up. It never triggers a resolution on a miss.
        ResolutionResult result = cache.getIfPresent(did);
        if (result != null) {
            hitCount.incrementAndGet();
            log.debug("Cache hit for DID: {}", did);
        } else {
            missCount.incrementAndGet();
        }
        return result;
    }

    /**
     * Put resolution result into cache.
     * 
     * @param did DID as cache key
     * @param result Resolution result to cache
     */
    public void put(String did, ResolutionResult result) {
        // Only results with a document are stored, so failures and not-found results are resolved
        // again on the next request.
        if (result != null && result.getDidDocument() != null) {
            cache.put(did, result);
            log.debug("Cached resolution for DID: {}", did);
        }
    }

    /**
     * Evict cache entry.
     * 
     * @param did DID to evict
     */
    public void evict(String did) {
        cache.invalidate(did);
        log.debug("Evicted cache for DID: {}", did);
    }

    /**
     * Clear entire cache.
     */
    public void clear() {
        cache.invalidateAll();
        hitCount.set(0);
        missCount.set(0);
        log.info("Cleared all resolution cache");
    }

    /**
     * Get cache statistics.
     */
    public CacheStats getStats() {
        // Caffeine's counts are cumulative since construction. hitRate is 1.0 while there have
        // been no requests.
        com.github.benmanes.caffeine.cache.stats.CacheStats stats = cache.stats();
        // estimatedSize may still count expired entries that have not yet been cleaned up.
        return CacheStats.builder()
                .hitCount(stats.hitCount())
                .missCount(stats.missCount())
                .hitRate(stats.hitRate())
                .size(cache.estimatedSize())
                .build();
    }

    /**
     * Cache statistics.
     */
    @lombok.Value
    @lombok.Builder
    public static class CacheStats {
        private long hitCount;
        private long missCount;
        private double hitRate;
        private long size;
    }
}
