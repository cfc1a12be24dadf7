package top.oblabex.core.service.skill;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;
import top.oblabex.core.module.UniversalRecorder;
import top.oblabex.core.module.UniversalSigner;
import top.oblabex.core.service.utils.AuthPublicKeyUtil;

/**
 * Verify the nonce signature by the master key included in the DID.
 *
 * <p>Will record the successful logon / signature verification.
 * <p>The signature is based on challenge(nonce) and signed by the master key.
 *
 */
@Slf4j
@Setter
@Getter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NonceSignatureVmkSkill extends DidSkillSupported<DidAuthReceipt> {

    @Builder.Default
    private DidSkillType type = DidSkillType.NONCE_SIGNATURE_VERIFY_MASTER_KEY;
    @Builder.Default
    private List<DidSideEnd> allowedSides = List.of(DidSideEnd.CERTIFIER);

    // Input variables
    private String shortDid;
    /**
     * run reads these fields only when data is null or empty; otherwise it uses the values from
     * data without storing them.
     */
    private String challengeWcd;
    private String signature;
    private String targetShortDid;
    private String targetDomain;

    /**
     * Verify the signature by the master auth public key of the DID.
     *
     * @param data
     *         data[1] the short DID, data[2] the challenge, data[3] the signature,
     *         data[4] the target short DID, data[5] the target domain.
     *
     * @return the logon / authentication receipt, or null if the signature is not valid
     *
     * @throws DidSkillException
     *         if the verification fails with an error.
     */
    @Override
    public DidAuthReceipt run(Object... data) throws DidSkillException {
        // The scope check gets the raw array before any argument parsing or validation.
        super.toCheckScope(allowedSides, data);
        // Locals, so concurrent calls on the kit's one instance keep their own values.
        String shortDid = this.shortDid;
        String challengeWcd = this.challengeWcd;
        String signature = this.signature;
        String targetShortDid = this.targetShortDid;
        String targetDomain = this.targetDomain;

        // A null or empty array skips parsing. Any other length except 6 is rejected.
        if (data != null && data.length > 0) {
            if (data.length != 6) {
                throw new DidIllegalArgumentException("Wrong length of incoming arguments! Needs 6 but gets " + data.length);
            }

            // data[0] is not used here
            shortDid = ObjectConvertUtil.toType(data[1]);
            challengeWcd = ObjectConvertUtil.toType(data[2]);
            signature = ObjectConvertUtil.toType(data[3]);
            targetShortDid = ObjectConvertUtil.toType(data[4]);
            targetDomain = ObjectConvertUtil.toType(data[5]);
        }

        // Whitespace-only values count as empty. targetShortDid and targetDomain are never checked
        // and may be null.
        if (shortDid != null && !shortDid.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty DID string!");
        }

        if (challengeWcd != null && !challengeWcd.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty nonce with context data!");
        }

        if (signature != null && !signature.trim().isEmpty()) {
        } else {
            throw new DidIllegalArgumentException("Null or empty signature!");
        }

        // Argument errors above are thrown unwrapped. Anything failing from the key lookup onward,
        // including recording the receipt, is wrapped in DidSkillException.
        try {
            DidPublicKey didPublicKey = AuthPublicKeyUtil.masterAuthPublicKey(shortDid);
            String keyId = didPublicKey.getKeyId();
            CryptographicAlgorithm keyAlgorithm = didPublicKey.getKeyAlgorithm();
            String mbMcPublicKey = didPublicKey.getMbMcPublicKey();

            var universalSigner = UniversalSigner.builder().mbMcPublicKey(mbMcPublicKey).build();
            var result = universalSigner.verifyByPublicKey(challengeWcd, signature);

            // A signature that does not verify yields null instead of an exception, so callers
            // must treat null as a failed logon.
            DidAuthReceipt receipt = null;
            if (result) {
                // A receipt is recorded only after successful verification, together with the
                // master key's id, algorithm and public key.
                UniversalRecorder universalRecorder = new UniversalRecorder();
                receipt = universalRecorder.putLoginReceipt(shortDid, challengeWcd, targetShortDid, targetDomain, keyId, keyAlgorithm, mbMcPublicKey);

                log.debug("Signature[{}] of challenge[{}] verified successfully using algorithm[{}] for the did[{}] and master public key.", signature, challengeWcd, keyAlgorithm, shortDid);
            } else {
                log.warn("Signature[{}] of challenge[{}] failed to be verified using algorithm[{}] for the did[{}] and master public key!", signature, challengeWcd, keyAlgorithm, shortDid);
            }

            return receipt;
        } catch (Exception ex) {
            log.error("Failed to verify the signature with error: {}", ex.getMessage(), ex);
            throw new DidSkillException(ex.getMessage(), ex);
        }
    }

    /**
     * Equality ignores the inputs. Any two instances of this class with the same type are equal,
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
