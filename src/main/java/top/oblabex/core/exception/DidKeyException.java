package top.oblabex.core.exception;

import top.oblabex.api.exception.OblaBexException;

/**
 * Message-only constructors fall back to the fixed code DID_KEY_1001. The cause constructor leaves
 * the code to OblaBexException's (message, cause) constructor.
 */
public class DidKeyException extends OblaBexException {
    
    public DidKeyException(String message) {
        super("DID_KEY_1001", message);
    }
    
    public DidKeyException(String errorCode, String message) {
        super(errorCode, message);
    }
    
    public DidKeyException(String message, Throwable cause) {
        super(message, cause);
    }
}
