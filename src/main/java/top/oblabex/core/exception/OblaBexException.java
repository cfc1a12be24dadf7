/*
 * Base unchecked exception that carries an error code and message parameters alongside the
 * message; constructors without an explicit code use OBLABEX_0001.
 */
package top.oblabex.core.exception;

import lombok.Getter;

/**
 * OblaBex 基础异常类
 *
 */
@Getter
public class OblaBexException extends RuntimeException {
    
    /** 错误代码 */
    private final String errorCode;
    
    /** 错误参数 */
    private final Object[] params;
    
    public OblaBexException(String message) {
        super(message);
        this.errorCode = "OBLABEX_0001";
        this.params = new Object[0];
    }
    
    public OblaBexException(String message, Throwable cause) {
        super(message, cause);
        this.errorCode = "OBLABEX_0001";
        this.params = new Object[0];
    }
    
    /**
     * Java prefers non-varargs overloads, so a call with exactly two strings resolves here and
     * gets an empty params array.
     */
    public OblaBexException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.params = new Object[0];
    }
    
    /**
     * The params array is stored as passed, so it is the caller's own array if one was given.
     */
    public OblaBexException(String errorCode, String message, Object... params) {
        super(message);
        this.errorCode = errorCode;
        this.params = params;
    }
}
