package top.oblabex.api.exception;

/**
 * Thrown when an argument is null, empty or malformed.
 */
public class DidIllegalArgumentException extends OblaBexException {

    public DidIllegalArgumentException(String message) {
        super(message);
    }
}
