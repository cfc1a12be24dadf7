package top.oblabex.api.exception;

/**
 * Thrown when an IPFS operation fails.
 */
public class DidIPFSFailureException extends OblaBexException {

    public DidIPFSFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
