package top.oblabex.api.exception;

/**
 * Thrown when a skill is invoked from a side that is not allowed to use it.
 */
public class DidDisallowedSkillException extends OblaBexException {

    public DidDisallowedSkillException(String message) {
        super(message);
    }
}
