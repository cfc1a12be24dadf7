package top.oblabex.api.exception;

import lombok.Getter;

/**
 * Base unchecked exception of the OblaBex API, carrying an error code (default {@code OBLABEX_0001}).
 */
@Getter
public class OblaBexException extends RuntimeException {

    /** Error code */
    private final String errorCode;

    public OblaBexException(String message) {
        super(message);
        this.errorCode = "OBLABEX_0001";
    }

    public OblaBexException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = "OBLABEX_0001";
    }

    public OblaBexException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
