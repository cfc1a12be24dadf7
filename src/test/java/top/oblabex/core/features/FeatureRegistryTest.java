/*
 * Checks FeatureRegistry in two contexts: first the test application's bean, whose edition is
 * Community, then a minimal context built from FeatureRegistry alone with the edition set to
 * Enterprise. In both, the base feature did-resolver is on. registerEnterpriseFeatures turns on
 * multi-chain only under the Enterprise edition.
 */
package top.oblabex.core.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

import top.oblabex.core.SpringTestApplication;

/**
 * J28: feature flags and edition in a Spring Boot context that scans top.oblabex.core.
 */
@SpringBootTest(classes = SpringTestApplication.class)
class FeatureRegistryTest {

    @Autowired
    private FeatureRegistry featureRegistry;

    @Test
    void editionBaseFeaturesAndEnterpriseFeatures() {
        assertEquals("Community", featureRegistry.getEdition());
        assertTrue(featureRegistry.isFeatureEnabled("did-resolver"));
        // System.nanoTime makes the feature name unique, so the shared context bean cannot already
        // have it set.
        String feature = "spring-test-" + System.nanoTime();
        assertFalse(featureRegistry.isFeatureEnabled(feature));
        featureRegistry.setFeature(feature, true);
        assertTrue(featureRegistry.getEnabledFeatures().contains(feature));

        // Under Community this call leaves isEnterprise false and multi-chain off.
        featureRegistry.registerEnterpriseFeatures();
        assertFalse(featureRegistry.isEnterprise());
        assertFalse(featureRegistry.isFeatureEnabled("multi-chain"));

        // A fresh ApplicationContextRunner context lets the edition change without touching the
        // shared Spring Boot context used above.
        new ApplicationContextRunner()
                .withPropertyValues("oblabex.edition=Enterprise")
                .withUserConfiguration(FeatureRegistry.class)
                .run(context -> {
                    FeatureRegistry enterprise = context.getBean(FeatureRegistry.class);
                    enterprise.registerEnterpriseFeatures();
                    assertTrue(enterprise.isEnterprise());
                    assertTrue(enterprise.isFeatureEnabled("multi-chain"));
                    assertTrue(enterprise.isFeatureEnabled("did-resolver"));
                });
    }
}
