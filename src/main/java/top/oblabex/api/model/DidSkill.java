package top.oblabex.api.model;

import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidSkillException;

/**
 * A skill of the embedded skill kit.
 *
 * @param <T> the result of the skill
 */
public interface DidSkill<T> {
    DidSkillType getType();

    T run(Object... args) throws DidSkillException;
}
