package top.oblabex.core.exception;

import top.oblabex.api.exception.OblaBexException;

/**
 * Message-only constructors fall back to the fixed code DID_AUTH_1001. The cause constructor
 * leaves the code to OblaBexException's (message, cause) constructor.
 */
public class DidAuthException extends OblaBexException {
    
    public DidAuthException(String message) {
        super("DID_AUTH_1001", message);
    }
    
    public DidAuthException(String errorCode, String message) {
        super(errorCode, message);
    }
    
    public DidAuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
