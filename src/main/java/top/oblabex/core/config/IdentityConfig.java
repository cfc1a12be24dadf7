package top.oblabex.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 身份绑定配置属性.
 *
 * <p>对应 application.yml 中 oblabex.identity.* 的配置项，
 * 控制身份绑定验证、信任策略等身份相关行为。</p>
 */
@Data
@Component
@ConfigurationProperties(prefix = "oblabex.identity")
public class IdentityConfig {

    /** 身份绑定验证最大深度. */
    private int maxDepth = 3;

    /** 默认信任策略. */
    private String defaultTrustPolicy = "TRUST_ALL";

    /** 是否验证 Web2 标识符. */
    private boolean verifyWeb2Identifiers = true;

    /** 是否启用身份绑定缓存. */
    private boolean cacheEnabled = true;

    /** 身份绑定缓存 TTL（秒）. */
    private int cacheTtlSeconds = 600;
}
