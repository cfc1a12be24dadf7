package top.oblabex.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * OblaBex 核心配置属性.
 *
 * <p>对应 application.yml 中 oblabex.core.* 的配置项，
 * 控制 resolve 行为、缓存策略、超时设置等运行时参数。</p>
 */
@Data
@Component
@ConfigurationProperties(prefix = "oblabex.core")
public class OblaBexConfig {

    /** 是否启用 DID Document 缓存. */
    private boolean cacheEnabled = true;

    /** 缓存 TTL（秒）. */
    private int cacheTtlSeconds = 300;

    /** 默认的 resolve 超时时间（毫秒）. */
    private long resolveTimeoutMs = 30000;

    /** 是否启用审计事件记录. */
    private boolean auditEnabled = true;

    /** 同时处理的 resolve 请求上限. */
    private int maxConcurrentResolves = 100;

    /** 缓存大小上限（条目数）. */
    private int maxCacheSize = 10000;
}
