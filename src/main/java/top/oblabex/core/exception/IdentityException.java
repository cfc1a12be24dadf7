/*
 * Identity-related failure that carries an error code, defaulting to IDENTITY_1001 when only a
 * message is given.
 */
package top.oblabex.core.exception;

/**
 * 身份异常
 * 
 */
public class IdentityException extends OblaBexException {
    
    public IdentityException(String message) {
        super("IDENTITY_1001", message);
    }
    
    public IdentityException(String errorCode, String message) {
        super(errorCode, message);
    }
    
    /**
     * This constructor takes the base class's default code, OBLABEX_0001, not an identity code.
     */
    public IdentityException(String message, Throwable cause) {
        super(message, cause);
    }
}
