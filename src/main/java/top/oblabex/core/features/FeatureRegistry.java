package top.oblabex.core.features;

import jakarta.annotation.PostConstruct;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Feature registry for edition control
 */
@Slf4j
@Component
public class FeatureRegistry {

    /**
     * Read from oblabex.edition and defaults to OSS. Elsewhere in this class it is compared
     * case-sensitively with Enterprise.
     */
    @Value("${oblabex.edition:OSS}")
    @Getter
    private String edition;

    /**
     * Stores enabled feature flags
     */
    private final Map<String, Boolean> features = new ConcurrentHashMap<>();

    /**
     * Runs after injection, so edition is already set. Only base features are registered here;
     * enterprise ones appear only after an explicit registerEnterpriseFeatures call.
     */
    @PostConstruct
    public void init() {
        log.info("Feature Registry initialized - Edition: {}", edition);
        
        // Register base features
        registerBaseFeatures();
    }

    /**
     * Register base features available in all editions
     */
    private void registerBaseFeatures() {
        features.put("did-resolver", true);
        features.put("credential-manager", true);
        features.put("did-auth", true);
        features.put("audit", true);
        features.put("jwt-token", true);
        features.put("challenge-response", true);
        features.put("resolution-cache", true);
        
        log.info("Base features registered: {}", features.keySet());
    }

    /**
     * Register enterprise-only features
     */
    public void registerEnterpriseFeatures() {
        // Exact match only: a lowercase enterprise edition is refused with a warning and nothing
        // is added.
        if (!"Enterprise".equals(edition)) {
            log.warn("Cannot register enterprise features on non-enterprise edition");
            return;
        }
        
        features.put("high-availability", true);
        features.put("national-cryptography", true);
        features.put("multi-chain", true);
        features.put("audit-dashboard", true);
        features.put("white-label", true);
        
        log.info("Enterprise features registered: {}", 
            getEnterpriseFeatures());
    }

    /**
     * Check if a feature is enabled
     * @param featureName feature name
     * @return true if enabled
     */
    public boolean isFeatureEnabled(String featureName) {
        // A name that was never registered reports false rather than failing.
        return features.getOrDefault(featureName, false);
    }

    /**
     * Enable a feature
     * @param featureName feature name
     * @param enabled true to enable, false to disable
     */
    public void setFeature(String featureName, boolean enabled) {
        // Accepts any name and does not consult the edition, so it can add or override entries
        // from either set.
        features.put(featureName, enabled);
        log.debug("Feature {} set to: {}", featureName, enabled);
    }

    /**
     * Get all enabled features
     * @return Set of enabled feature names
     */
    public Set<String> getEnabledFeatures() {
        // Entries set to false stay in the map but are left out here.
        return features.entrySet().stream()
            .filter(Map.Entry::getValue)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }

    /**
     * Get all features and their status
     * @return Map of all features
     */
    public Map<String, Boolean> getAllFeatures() {
        // Returns an unmodifiable snapshot; later changes to the registry do not show up in it.
        return Map.copyOf(features);
    }

    /**
     * Check if edition is Enterprise
     * @return true if enterprise
     */
    public boolean isEnterprise() {
        return "Enterprise".equals(edition);
    }

    /**
     * Get enterprise feature names
     */
    private Set<String> getEnterpriseFeatures() {
        // Used only for the log line. It must list the same names that registerEnterpriseFeatures
        // puts into the map.
        return Set.of(
            "high-availability",
            "national-cryptography",
            "multi-chain",
            "audit-dashboard",
            "white-label"
        );
    }
}
