package top.oblabex.core.exception;

import top.oblabex.api.exception.OblaBexException;

/**
 * Message-only constructors fall back to the fixed code DID_COMM_1001. The cause constructor
 * leaves the code to OblaBexException's (message, cause) constructor.
 */
public class DidCommException extends OblaBexException {
    
    public DidCommException(String message) {
        super("DID_COMM_1001", message);
    }
    
    public DidCommException(String errorCode, String message) {
        super(errorCode, message);
    }
    
    public DidCommException(String message, Throwable cause) {
        super(message, cause);
    }
}
