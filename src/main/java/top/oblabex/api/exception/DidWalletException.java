package top.oblabex.api.exception;

/**
 * Thrown when a DID wallet operation fails.
 */
public class DidWalletException extends OblaBexException {

    public DidWalletException(String message) {
        super(message);
    }
}
