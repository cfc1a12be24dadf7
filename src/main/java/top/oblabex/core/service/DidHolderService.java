package top.oblabex.core.service;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.exception.DidNotFoundSkillException;
import top.oblabex.api.model.DidSkill;
import top.oblabex.core.service.skill.DidEmbeddedSkillKit;

/**
 * DID holder and service superclass.
 *
 * <p><b>This class can be inherited to implement a DID holder that makes
 * nonce signatures.</b></p>
 *
 * @see DidServiceSupported
 */
@Slf4j
public abstract class DidHolderService extends DidServiceSupported {

	/**
	 * Current embedded Agent SPI.
	 */
	private DidEmbeddedSkillKit embeddedSkillKit;

	protected DidHolderService() {
		// Skills run from this class receive HOLDER as the side end.
		super(DidSideEnd.HOLDER);
		this.embeddedSkillKit = DidEmbeddedSkillKit.getInstance();
	}

	/**
	 * Make signature with the master key or specific key ID of the DID.
	 *
	 * @param shortDid      Short DID
	 * @param keyId         Key ID
	 * @param challengeWcd  Challenge WCD
	 * @return Signature string
	 */
	protected String makeNonceSignature(String shortDid, String keyId, String challengeWcd) {
		super.checkShortDid(shortDid);
		super.checkStringIfEmpty(challengeWcd, "challengeWcd");
		DidSkillType skillType = DidSkillType.NONCE_SIGNATURE_MAKE_MASTER_KEY;
		// A blank keyId (null or whitespace only) means signing with the master key.
		if (keyId != null && (!keyId.trim().isEmpty())) {
			skillType = DidSkillType.NONCE_SIGNATURE_MAKE_KEY_ID;
		}
		String signature = null;
		Optional<DidSkill<String>> optSkill = this.embeddedSkillKit.findByType(skillType);
		if (optSkill.isPresent()) {
			// Branching on the same test keeps the positional arguments in step with the skill
			// type picked above.
			if (keyId != null && (!keyId.trim().isEmpty())) {
				signature = optSkill.get().run(super.curSideEnd(), shortDid, keyId, challengeWcd);
			} else {
				signature = optSkill.get().run(super.curSideEnd(), shortDid, challengeWcd);
			}
			return signature;
		}
		// Thrown only when the kit has no skill of that type.
		throw new DidNotFoundSkillException(skillType.name());
    }

	/**
	 * Make signature with the raw key and crypto algorithm.
	 *
	 * @param mbPrivateKey  	Raw private key of the MultiBase format
	 * @param keyAlgorithm  	Cryptographic algorithm of the key
	 * @param challengeWcd  	Challenge WCD
	 * @return Signature string
	 */
	protected String makeNonceSignature(String mbPrivateKey, CryptographicAlgorithm keyAlgorithm, String challengeWcd) {
		// All three inputs must be present; the key algorithm is checked only for null.
		super.checkStringIfEmpty(mbPrivateKey, "mbPrivateKey");
		super.checkObjectIfEmpty(keyAlgorithm, "keyAlgorithm");
		super.checkStringIfEmpty(challengeWcd, "challengeWcd");
		DidSkillType skillType = DidSkillType.NONCE_SIGNATURE_MAKE_RAW_KEY;
		String signature = null;
		Optional<DidSkill<String>> optSkill = this.embeddedSkillKit.findByType(skillType);
		if (optSkill.isPresent()) {
			// Arguments are passed by position as key, algorithm, WCD, after the side end.
			signature = optSkill.get().run(super.curSideEnd(), mbPrivateKey, keyAlgorithm, challengeWcd);
			return signature;
		}
		throw new DidNotFoundSkillException(skillType.name());
	}
}
