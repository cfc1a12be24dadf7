/*
 * Gives skills a shared scope check: toCheckScope reads the caller's side from the first run
 * argument and throws unless it is in the skill's allowed list, leaving later arguments to the
 * subclass.
 */
package top.oblabex.core.service.skill;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidDisallowedSkillException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;

/**
 * The supported skill abstraction to run checks such as to check scope
 */
@Slf4j
public abstract class DidSkillSupported<T> implements DidSkill<T> {

    @SuppressWarnings("unchecked")
    protected void toCheckScope(List<DidSideEnd> allowedScopes, Object... args) {
        DidSideEnd curScope = null;
        // No arguments raises an illegal-argument error, while a side converting to null or a null
        // allowed list raises an invalid-value error.
        if (args == null || args.length == 0) {
            throw new DidIllegalArgumentException("Needs 1 at least but gets 0!");
        }
        curScope = ObjectConvertUtil.toType(args[0]);
        if (curScope == null) {
            throw new DidInvalidValueException("Null current DidSkillScope!");
        }

        if (allowedScopes == null) {
            throw new DidInvalidValueException("Null allowed DidSkillScope list!");
        }

        if (!allowedScopes.contains(curScope)) {
            throw new DidDisallowedSkillException(this.getClass().getSimpleName());
        }

    }
}
