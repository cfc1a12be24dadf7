package top.oblabex.core.service.skill;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;
import top.oblabex.core.module.UniversalKeyer;
import top.oblabex.core.module.UniversalSigner;

/**
 * The skill to sign challenge by private key bound by keyId, rather than by default master private key. Nonce Signature - Make By Key Id
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString(callSuper = false)
@Slf4j
public class NonceSignatureMkiSkill extends DidSkillSupported<String> {

    @Builder.Default
    private DidSkillType type = DidSkillType.NONCE_SIGNATURE_MAKE_KEY_ID;

    @Builder.Default
    private List<DidSideEnd> allowedSides = List.of(DidSideEnd.HOLDER);

    /**
     * As the BASE string of did
     */
    private String shortDid;
    /**
     * To point out which key to be used for signing
     */
    private String keyId;
    /**
     * The nonce challenge with context data to be signed
     */
    private String challengeWcd;

    /**
     * Equality and hash rest on the type alone, so instances with different shortDid, keyId or
     * challengeWcd compare equal, matching the kit's one-skill-per-type keying.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        DidSkill<?> that = (DidSkill<?>) o;

        return getType().equals(that.getType());
    }

    @Override
    public int hashCode() {
        return this.getType().hashCode();
    }

    @Override
    public String run(Object... args) throws DidSkillException {
        // Runs before any argument use, so a disallowed side fails even with otherwise valid data.
        super.toCheckScope(allowedSides, args);
        // Locals, so concurrent calls on the kit's one instance keep their own values; the fields
        // are read only for a call that passes the side alone.
        String shortDid = this.shortDid;
        String keyId = this.keyId;
        String challengeWcd = this.challengeWcd;
        /**
         * It allows to use the given data from param, such as args, by default.
         */
        if (args != null && args.length > 1) {
            // args is either just [side], using the fields already set on this instance, or
            // exactly [side, shortDid, keyId, challengeWcd]; a length of 2 or 3 is rejected.
            if (args.length != 4) {
                throw new DidIllegalArgumentException(
                    "Wrong length of incoming arguments! Needs 4 but gets " + args.length);
            }
            // Only the locals change, so a later call passing only the side still uses the fields.
            shortDid = ObjectConvertUtil.toType(args[1]);
            keyId = ObjectConvertUtil.toType(args[2]);
            challengeWcd = ObjectConvertUtil.toType(args[3]);
        }

        // trim() makes whitespace-only values count as empty. These checks sit outside the try, so
        // they throw DidIllegalArgumentException unwrapped.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty DID string!");
        }

        if (keyId == null || keyId.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty keyId string!");
        }

        if (challengeWcd == null || challengeWcd.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty nonce with context data!");
        }

        // Any failure in here, including the not-found checks below, reaches the caller as a
        // DidSkillException wrapping the cause.
        try {
            UniversalKeyer universalKeyer = new UniversalKeyer();
            final String mbMcPrivateKey = universalKeyer.mbPrivateKey(shortDid, keyId);
            if (mbMcPrivateKey == null || mbMcPrivateKey.trim().isEmpty()) {
                throw new DidInvalidValueException(
                    "Not found private key by the DID[" + shortDid + "] and keyId[" + keyId + "]!");
            }

            final CryptographicAlgorithm algorithm = universalKeyer.findKeyAlgorithm(shortDid, keyId);
            if (algorithm == null) {
                throw new DidInvalidValueException(
                    "Not found algorithm of private key by the DID[" + shortDid + "]!");
            }

            UniversalSigner universalSigner = UniversalSigner.builder().keyAlgorithm(algorithm)
                .mbPrivateKey(mbMcPrivateKey).build();

            String signature = universalSigner.signByPrivateKey(challengeWcd);
            log.debug(
                "Made challenge[{}] into signature[{}] by given privateKey successfully for the DID[{}] and keyId[{}].",
                challengeWcd, signature, shortDid, keyId);
            return signature;
        } catch (Exception ex) {
            log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
            throw new DidSkillException(ex.getMessage(), ex);
        }
    }
}
