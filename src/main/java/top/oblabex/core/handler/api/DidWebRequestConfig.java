/*
 * Holds per-request timeout, retry and logging settings, built through a Lombok builder where each
 * field left unset keeps its declared default instead of Java's zero value.
 */
package top.oblabex.core.handler.api;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Per-request configuration for OblaBex API calls.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@Builder
public class DidWebRequestConfig {

    /**
     * Timeouts are whole seconds, so the defaults give 30-second connect, read and write limits.
     */
    @Builder.Default
    private long connectTimeoutSeconds = 30;

    @Builder.Default
    private long readTimeoutSeconds = 30;

    @Builder.Default
    private long writeTimeoutSeconds = 30;

    @Builder.Default
    private int maxRetries = 0; // 不重试

    /**
     * Measured in milliseconds, unlike the second-based timeouts, so 1000 is one second.
     */
    @Builder.Default
    private long retryDelayMillis = 1000; // 重试间隔

    @Builder.Default
    private boolean logRequest = true;

    @Builder.Default
    private boolean logResponse = true;
}
