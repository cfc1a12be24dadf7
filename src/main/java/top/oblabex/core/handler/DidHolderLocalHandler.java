/*
 * Produces nonce signatures for a holder by picking a signing skill from the embedded skill kit
 * and running it with the holder side end. One overload signs with a key held for a short DID,
 * using either the master key or a named key id. The other signs with a private key and algorithm
 * passed in by the caller. Arguments are checked before the skill lookup, and if no skill exists
 * for the chosen type, DidNotFoundSkillException is thrown.
 */
package top.oblabex.core.handler;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidNotFoundSkillException;
import top.oblabex.api.model.DidSkill;
import top.oblabex.core.service.skill.DidEmbeddedSkillKit;

/**
 * @Description: Holder local or standalone handler, as parent class of all handlers at Holder side which do not need interchange.
 */
@Slf4j
public abstract class DidHolderLocalHandler extends DidHandlerSimStandalone {

    /**
     * Set once in the constructor from DidEmbeddedSkillKit.getInstance(), and queried through
     * findByType for each signature.
     */
    private DidEmbeddedSkillKit embeddedSkillKit;

    protected DidHolderLocalHandler() {
        super(DidSideEnd.HOLDER);
        this.embeddedSkillKit = DidEmbeddedSkillKit.getInstance();
    }

    protected String makeNonceSignature(
            String shortDid, String keyId, String challengeWcd) {
        // These checks throw before any skill lookup, so an invalid DID or a blank challenge never
        // reaches a skill.
        super.checkShortDid(shortDid);
        super.checkStringIfEmpty(challengeWcd, "challengeWcd");

        // A null or blank keyId keeps the master-key skill. For example, keyId " " trims to empty,
        // so the skill runs with only shortDid and challengeWcd.
        DidSkillType skillType = DidSkillType.NONCE_SIGNATURE_MAKE_MASTER_KEY;
        if (null != keyId && !keyId.trim().isEmpty()) {
            skillType = DidSkillType.NONCE_SIGNATURE_MAKE_KEY_ID;
        }
        String signature = null;
        Optional<DidSkill<String>> optSkill = this.embeddedSkillKit.findByType(skillType);
        if (optSkill.isPresent()) {
            // This repeats the blank test above, so the argument list always matches the skill
            // type chosen there.
            if (null != keyId && !keyId.trim().isEmpty()) {
                signature = optSkill.get().run(super.curSideEnd(),
                        shortDid, keyId, challengeWcd);
            } else {
                signature = optSkill.get().run(super.curSideEnd(),
                        shortDid, challengeWcd);
            }
        } else {
            throw new DidNotFoundSkillException(skillType.name());
        }

        return signature;
    }

    protected String makeNonceSignature(
            String mbPrivateKey, CryptographicAlgorithm keyAlgorithm,
            String challengeWcd) {
        super.checkStringIfEmpty(mbPrivateKey, "mbPrivateKey");
        super.checkObjectIfEmpty(keyAlgorithm, "keyAlgorithm");
        super.checkStringIfEmpty(challengeWcd, "challengeWcd");

        // No key id is involved here, so there is a single skill type and no branching.
        DidSkillType skillType = DidSkillType.NONCE_SIGNATURE_MAKE_RAW_KEY;
        String signature = null;
        Optional<DidSkill<String>> optSkill = this.embeddedSkillKit.findByType(skillType);
        if (optSkill.isPresent()) {
            signature = optSkill.get().run(super.curSideEnd(),
                    mbPrivateKey, keyAlgorithm, challengeWcd);
        } else {
            throw new DidNotFoundSkillException(skillType.name());
        }

        return signature;
    }

}
