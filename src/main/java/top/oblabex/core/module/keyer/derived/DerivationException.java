package top.oblabex.core.module.keyer.derived;

/**
 * Checked exception thrown when a key cannot be derived.
 */
public class DerivationException extends Exception {

    public DerivationException(String message) {
        super(message);
    }

    public DerivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
