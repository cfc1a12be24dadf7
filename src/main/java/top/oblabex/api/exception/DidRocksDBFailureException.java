package top.oblabex.api.exception;

/**
 * Thrown when a RocksDB operation fails.
 */
public class DidRocksDBFailureException extends OblaBexException {

    public DidRocksDBFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
