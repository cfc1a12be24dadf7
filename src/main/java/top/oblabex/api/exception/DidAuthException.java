package top.oblabex.api.exception;

/**
 * Thrown when DID authentication cannot be carried out.
 */
public class DidAuthException extends OblaBexException {

    public DidAuthException(String message) {
        super(message);
    }
}
