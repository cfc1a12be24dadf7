package top.oblabex.core.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * DIDComm 配置属性.
 *
 * <p>对应 application.yml 中 oblabex.didcomm.* 的配置项，
 * 控制 DIDComm 消息加密/解密和密钥协商的相关参数。</p>
 */
@Data
@Component
@ConfigurationProperties(prefix = "oblabex.didcomm")
public class DidCommConfig {

    /** 默认加密算法. */
    private String defaultAlgorithm = "ECDH-ES+A256KW";

    /** 默认内容加密算法. */
    private String contentEncryption = "A256GCM";

    /** 是否启用消息加密. */
    private boolean enabled = true;

    /** 最大消息大小（字节）. */
    private int maxMessageSize = 1048576;

    /** 密钥协商超时时间（毫秒）. */
    private long keyAgreementTimeoutMs = 10000;
}
