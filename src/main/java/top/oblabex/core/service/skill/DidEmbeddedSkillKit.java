/*
 * Keeps one shared registry of skills keyed by their DidSkillType, created lazily by getInstance
 * and filled at construction with six nonce-signature skills built with builder defaults; add,
 * findByType and has all work on that one map, and adding a skill whose type is already present
 * replaces the earlier one.
 */
package top.oblabex.core.service.skill;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.model.DidSkill;

/**
 * Internal skills kit
 */
@Slf4j
public final class DidEmbeddedSkillKit {

    private Map<DidSkillType, DidSkill<?>> skills = new ConcurrentHashMap<>();

    private DidEmbeddedSkillKit() {
        add(NonceSignatureMmkSkill.builder().build());
        add(NonceSignatureMkiSkill.builder().build());
        add(NonceSignatureMrkSkill.builder().build());
        add(NonceSignatureVmkSkill.builder().build());
        add(NonceSignatureVkiSkill.builder().build());
        add(NonceSignatureVrkSkill.builder().build());
    }

    private static DidEmbeddedSkillKit uniqueInstance;

    /**
     * Synchronized so concurrent first calls build only one kit, and every later call gets that
     * same instance.
     */
    public static synchronized DidEmbeddedSkillKit getInstance() {
        if (uniqueInstance == null) {
            uniqueInstance = new DidEmbeddedSkillKit();
        }
        return uniqueInstance;
    }

    /**
     * Returns the skill previously stored under that type, or null; a null skill or type is
     * skipped, since ConcurrentHashMap rejects null keys.
     */
    public DidSkill<?> add(DidSkill<?> skill) {
        if (skill == null || skill.getType() == null) {
            return null;
        }

        if (this.skills == null) {
            this.skills = new ConcurrentHashMap<>();
        }
        return this.skills.put(skill.getType(), skill);
    }

    @SuppressWarnings("unchecked")
    public <T> Optional<DidSkill<T>> findByType(DidSkillType type) {
        if (type == null || this.skills == null) {
            return Optional.empty();
        }

        DidSkill<?> skill = this.skills.get(type);
        if (skill == null) {
            return Optional.empty();
        }

        // The cast is unchecked, so T is whatever the caller requests and is not verified against
        // the stored skill.
        return Optional.of((DidSkill<T>) skill);
    }

    public boolean has(DidSkillType type) {
        if (type == null || this.skills == null) {
            return false;
        }

        return this.skills.containsKey(type);
    }
}
