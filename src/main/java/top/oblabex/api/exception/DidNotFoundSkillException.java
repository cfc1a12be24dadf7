package top.oblabex.api.exception;

/**
 * Thrown when no skill is registered for the requested skill type.
 */
public class DidNotFoundSkillException extends OblaBexException {

    public DidNotFoundSkillException(String message) {
        super(message);
    }
}
