package top.oblabex.core.exception;

import top.oblabex.api.exception.OblaBexException;

/**
 * Message-only constructors fall back to the fixed code DID_IDENTITY_1001. The cause constructor
 * leaves the code to OblaBexException's (message, cause) constructor.
 */
public class IdentityGraphException extends OblaBexException {
    
    public IdentityGraphException(String message) {
        super("DID_IDENTITY_1001", message);
    }
    
    public IdentityGraphException(String errorCode, String message) {
        super(errorCode, message);
    }
    
    public IdentityGraphException(String message, Throwable cause) {
        super(message, cause);
    }
}
