package top.oblabex.api.exception;

/**
 * Thrown when a DID or its document is not found.
 */
public class DidNotFoundException extends OblaBexException {

    public DidNotFoundException(String message) {
        super(message);
    }
}
