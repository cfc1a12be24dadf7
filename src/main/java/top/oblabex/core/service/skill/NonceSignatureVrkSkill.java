package top.oblabex.core.service.skill;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidAuthException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;
import top.oblabex.core.module.UniversalSigner;

/**
 * Verify the nonce signature by the public key provided.
 *
 * <p>The signature is based on challenge(nonce).
 *
 */
@Slf4j
@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NonceSignatureVrkSkill extends DidSkillSupported<DidAuthReceipt> {

    @Builder.Default
    private DidSkillType type = DidSkillType.NONCE_SIGNATURE_VERIFY_RAW_KEY;
    @Builder.Default
    private List<DidSideEnd> allowedSides = List.of(DidSideEnd.CERTIFIER);

    // Input variables
    private String mbMcPublicKey;
    /**
     * run reads these fields only when data holds at most one element; otherwise it uses the
     * values from data without storing them.
     */
    private String challengeWcd;
    private String signature;
    private String targetShortDid;
    private String targetDomain;

    /**
     * Verify the signature by the provided public key.
     *
     * @param data
     *         data[1] the public key, data[2] the challenge, data[3] the signature,
     *         data[4] the target short DID, data[5] the target domain.
     *
     * @return null once the signature is verified, no receipt is recorded
     *
     * @throws DidSkillException
     *         if the signature does not verify, or the verification fails with an error.
     */
    @Override
    public DidAuthReceipt run(Object... data) throws DidSkillException {
        // The scope check gets the raw array before any argument parsing or validation.
        super.toCheckScope(allowedSides, data);
        // Locals, so concurrent calls on the kit's one instance keep their own values.
        String mbMcPublicKey = this.mbMcPublicKey;
        String challengeWcd = this.challengeWcd;
        String signature = this.signature;
        String targetShortDid = this.targetShortDid;
        String targetDomain = this.targetDomain;

        // A one-element array also skips parsing here, like a null or empty one. From two elements
        // on, exactly 6 are required.
        if (data != null && data.length > 1) {
            if (data.length != 6) {
                throw new DidIllegalArgumentException("Wrong length of incoming arguments! Needs 6 but gets " + data.length);
            }

            // data[0] is not used here
            mbMcPublicKey = ObjectConvertUtil.toType(data[1]);
            challengeWcd = ObjectConvertUtil.toType(data[2]);
            signature = ObjectConvertUtil.toType(data[3]);
            targetShortDid = ObjectConvertUtil.toType(data[4]);
            targetDomain = ObjectConvertUtil.toType(data[5]);
        }

        // Whitespace-only values count as empty. targetShortDid and targetDomain are not checked
        // and may be null.
        if (mbMcPublicKey != null && !mbMcPublicKey.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty public key string!");
        }

        if (challengeWcd != null && !challengeWcd.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty nonce with context data!");
        }

        if (signature != null && !signature.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty signature!");
        }

        // Argument errors above are thrown unwrapped. A signature that does not verify, and
        // failures while building the signer or verifying, become DidSkillException.
        try {
            var universalSigner = UniversalSigner.builder().mbMcPublicKey(mbMcPublicKey).build();
            var result = universalSigner.verifyByPublicKey(challengeWcd, signature);

            // Nothing assigns receipt, so a valid signature returns null and an invalid one throws.
            DidAuthReceipt receipt = null;
            if (result) {
                // No receipt is recorded: the related DID and key id are unknown here.
                log.debug("Signature[{}] of challenge[{}] verified successfully by the mbMcPublicKey[{}].", signature, challengeWcd, mbMcPublicKey);
            } else {
                log.warn("Signature[{}] of challenge[{}] failed to be verified by the mbMcPublicKey[{}]!", signature, challengeWcd, mbMcPublicKey);
                throw new DidAuthException("Signature of the challenge failed to be verified by the mbMcPublicKey!");
            }

            return receipt;
        } catch (Exception ex) {
            log.error("Failed to verify the signature with error: {}", ex.getMessage(), ex);
            throw new DidSkillException(ex.getMessage(), ex);
        }
    }

    /**
     * Equality ignores the inputs. Instances of this class with the same type are equal,
     * consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DidSkill<?> that = (DidSkill<?>) o;
        return this.getType().equals(that.getType());
    }

    @Override
    public int hashCode() {
        return this.getType().hashCode();
    }
}
