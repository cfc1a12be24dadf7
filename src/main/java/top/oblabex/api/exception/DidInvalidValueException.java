package top.oblabex.api.exception;

/**
 * Thrown when a value (DID, RID, key ...) is invalid or cannot be resolved.
 */
public class DidInvalidValueException extends OblaBexException {

    public DidInvalidValueException(String message) {
        super(message);
    }
}
