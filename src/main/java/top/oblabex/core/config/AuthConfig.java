package top.oblabex.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 认证配置属性.
 *
 * <p>对应 application.yml 中 oblabex.auth.* 的配置项，
 * 控制 JWT 签名密钥、过期时间、挑战-应答认证参数等认证相关行为。</p>
 */
@Data
@Component
@ConfigurationProperties(prefix = "oblabex.auth")
public class AuthConfig {

    /** JWT 签名密钥. */
    private String jwtSecret;

    /** JWT 访问令牌有效期（毫秒）. */
    private long jwtExpiration = 3600000;

    /** JWT 刷新令牌有效期（毫秒）. */
    private long refreshExpiration = 86400000;

    /** 挑战-应答超时时间（秒）. */
    private int challengeTtlSeconds = 300;

    /** 挑战长度. */
    private int challengeLength = 32;

    /** 是否启用双向认证. */
    private boolean mutualAuthEnabled = true;

    /** 支持的签名算法白名单. */
    private String[] supportedAlgorithms = {"Ed25519", "ES256K", "ES256", "RS256"};
}
