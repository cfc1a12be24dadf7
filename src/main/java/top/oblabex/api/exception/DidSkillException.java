package top.oblabex.api.exception;

/**
 * Thrown when a skill fails while running.
 */
public class DidSkillException extends OblaBexException {

    public DidSkillException(String message, Throwable cause) {
        super(message, cause);
    }
}
