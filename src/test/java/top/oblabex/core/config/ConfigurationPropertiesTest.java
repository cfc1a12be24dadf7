/*
 * Starts the Spring Boot test application, which loads oblabex-spring-test.properties, and checks
 * that values bound from that file reach five configuration beans injected by type.
 */
package top.oblabex.core.config;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import top.oblabex.core.SpringTestApplication;
import top.oblabex.core.resolver.ResolverConfig;

/**
 * J28: the oblabex.* properties bound to the @ConfigurationProperties classes.
 */
@SpringBootTest(classes = SpringTestApplication.class)
class ConfigurationPropertiesTest {

    @Autowired
    private OblaBexConfig oblaBexConfig;
    @Autowired
    private AuthConfig authConfig;
    @Autowired
    private DidCommConfig didCommConfig;
    @Autowired
    private IdentityConfig identityConfig;
    @Autowired
    private ResolverConfig resolverConfig;

    @Test
    void bindsOblabexProperties() {
        // OblaBexConfig and ResolverConfig each carry their own resolve timeout. The test expects
        // 15000 and 5000, so the two are bound from separate properties.
        assertEquals(15000, oblaBexConfig.getResolveTimeoutMs());
        assertFalse(oblaBexConfig.isAuditEnabled());
        assertEquals("spring-test-secret", authConfig.getJwtSecret());
        // The supported algorithms bind as a String array, in the order listed.
        assertArrayEquals(new String[] {"Ed25519", "ES256"}, authConfig.getSupportedAlgorithms());
        assertEquals(4096, didCommConfig.getMaxMessageSize());
        assertEquals("TRUST_NONE", identityConfig.getDefaultTrustPolicy());
        assertEquals(5000, resolverConfig.getResolveTimeoutMs());
    }
}
