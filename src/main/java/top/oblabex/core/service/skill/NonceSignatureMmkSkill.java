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
 * The skill to sign challenge by master private key by default. Nonce Signature - Make By Master Key
 */
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Data
@ToString(callSuper = false)
@Slf4j
public class NonceSignatureMmkSkill extends DidSkillSupported<String> {

    @Builder.Default
    private DidSkillType type = DidSkillType.NONCE_SIGNATURE_MAKE_MASTER_KEY;

    @Builder.Default
    private List<DidSideEnd> allowedSides = List.of(DidSideEnd.HOLDER);

    /**
     * As the BASE string of did
     */
    private String shortDid;
    /**
     * The nonce challenge with context data to be signed
     */
    private String challengeWcd;

    /**
     * Equality and hash rest on the type alone, so instances with different shortDid or
     * challengeWcd are equal.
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
        // Checked first, so a disallowed side fails before the DID or challenge is examined.
        super.toCheckScope(allowedSides, args);
        // Locals, so concurrent calls on the kit's one instance keep their own values; the fields
        // are read only for a call that passes the side alone.
        String shortDid = this.shortDid;
        String challengeWcd = this.challengeWcd;
        /**
         * It allows to use the given data from param, such as args, by default.
         */
        if (args != null && args.length > 1) {
            // args is either just [side], using the fields already on this instance, or exactly
            // [side, shortDid, challengeWcd]; a length of 2 throws.
            if (args.length != 3) {
                throw new DidIllegalArgumentException(
                    "Wrong length of incoming arguments! Needs 3 but gets " + args.length);
            }
            // Only the locals change, so later calls that pass only the side still use the fields.
            shortDid = ObjectConvertUtil.toType(args[1]);
            challengeWcd = ObjectConvertUtil.toType(args[2]);
        }

        // Whitespace-only values are rejected via trim(). These checks are outside the try, so
        // their exceptions propagate unwrapped.
        if (shortDid == null || shortDid.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty DID string!");
        }

        if (challengeWcd == null || challengeWcd.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty nonce with context data!");
        }

        // Every exception below, including the not-found checks, is rethrown as a
        // DidSkillException with the original as cause.
        try {
            UniversalKeyer universalKeyer = new UniversalKeyer();
            final String mbMcPrivateKey = universalKeyer.mbMasterPrivateKey(shortDid);
            if (mbMcPrivateKey == null || mbMcPrivateKey.trim().isEmpty()) {
                throw new DidInvalidValueException(
                    "Not found master private key by the DID[" + shortDid + "]!");
            }

            final CryptographicAlgorithm algorithm = universalKeyer
                .masterKeyAlgorithm(shortDid);
            if (algorithm == null) {
                throw new DidInvalidValueException(
                    "Not found algorithm of master private key by the DID[" + shortDid + "]!");
            }

            UniversalSigner universalSigner = UniversalSigner.builder().keyAlgorithm(algorithm)
                .mbPrivateKey(mbMcPrivateKey).build();

            String signature = universalSigner.signByPrivateKey(challengeWcd);
            log.debug(
                "Made challenge[{}] into signature[{}] by master privateKey successfully for the DID[{}].",
                challengeWcd, signature, shortDid);
            return signature;
        } catch (Exception ex) {
            log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
            throw new DidSkillException(ex.getMessage(), ex);
        }
    }
}
