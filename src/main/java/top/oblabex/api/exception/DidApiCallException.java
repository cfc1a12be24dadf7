package top.oblabex.api.exception;

/**
 * Thrown when a call to a remote DID API fails or returns an error.
 */
public class DidApiCallException extends OblaBexException {

    public DidApiCallException(String message) {
        super(message);
    }

    public DidApiCallException(String message, Throwable cause) {
        super(message, cause);
    }
}
