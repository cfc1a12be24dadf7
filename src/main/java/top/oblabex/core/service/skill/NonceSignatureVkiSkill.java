/*
 * Verifies, for the Certifier side, a signature over a challenge against the public key stored
 * under a DID and key ID, and builds a login receipt when the signature holds. run checks the
 * calling scope and takes six inputs from the call arguments or the builder-set fields. It looks
 * up the key and its algorithm through AuthPublicKeyUtil and checks the signature with a
 * UniversalSigner. A pass yields the receipt from UniversalRecorder and a mismatch yields null.
 * Equality rests on the skill type.
 */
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
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;
import top.oblabex.core.module.UniversalRecorder;
import top.oblabex.core.module.UniversalSigner;
import top.oblabex.core.service.utils.AuthPublicKeyUtil;

/**
 * 功能技能：为 Certifier 方验证随机数签名
 *
 */
@Slf4j
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NonceSignatureVkiSkill extends DidSkillSupported<DidAuthReceipt> {
	/** Skill 类型 */
	@Builder.Default
	private DidSkillType type = DidSkillType.NONCE_SIGNATURE_VERIFY_KEY_ID;
	/** 允许的调用域 */
	@Builder.Default
	private List<DidSideEnd> allowedSides = List.of(DidSideEnd.CERTIFIER);
	
	// 调用时焦点参数
	/** 本方 DID */
	private String shortDid;
	/** KEY ID：DID 的公钥/私钥对的标识 */
	private String keyId;
	/** 带上下文数据的随机数 */
	private String challengeWcd;
	/** 指定算法和私钥产生签名 */
	private String signature;
	/** （对方）目标 DID */
	private String targetShortDid;
	/** 目标域名 */
	private String targetDomain;

	
	
	/**
	 * 执行技能逻辑
	 *
	 * @param args [0] context; [1] shortDid; [2] keyId; [3] challengeWcd; [4] signature; [5] targetShortDid; [6] targetDomain
	 * @return Auth receipt, or null if the signature fails to be verified
	 */
	@Override
	public DidAuthReceipt run(Object... args) throws DidSkillException {
		// [0] 检查调用域
		super.toCheckScope(this.allowedSides, args);
		// Locals, so concurrent calls on the kit's one instance keep their own values.
		String shortDid = this.shortDid;
		String keyId = this.keyId;
		String challengeWcd = this.challengeWcd;
		String signature = this.signature;
		String targetShortDid = this.targetShortDid;
		String targetDomain = this.targetDomain;
		
		// [1] 获取传参，并按照约定装配参数
		if (args != null && args.length > 0) {
			// Any non-empty argument array must hold all seven entries, context included, so a
			// context-only call fails here with 'Needs 7 but gets 1'. The fields are used only
			// when args is null or empty.
			int numberOfArgs = 7;
			if (args.length != numberOfArgs) {
				throw new DidIllegalArgumentException("Wrong length of incoming arguments! Needs 7 but gets "
						+ args.length);
			}
			
			// These assignments change only the locals; the instance fields stay as they were.
			shortDid        = ObjectConvertUtil.toType(args[1]);
			keyId           = ObjectConvertUtil.toType(args[2]);
			challengeWcd    = ObjectConvertUtil.toType(args[3]);
			signature       = ObjectConvertUtil.toType(args[4]);
			targetShortDid  = ObjectConvertUtil.toType(args[5]);
			targetDomain    = ObjectConvertUtil.toType(args[6]);
		}
		
		// 检查参数合法性
		if (shortDid == null || shortDid.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty DID string!");
		}
		
		if (keyId == null || keyId.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty keyId string!");
		}

		if (challengeWcd == null || challengeWcd.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty nonce with context data!");
		}

		if (signature == null || signature.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty signature!");
		}

		// 执行主逻辑（业务逻辑）
		try {
			// 根据 DID 和 keyId 查询对应的公钥
			final DidPublicKey didPublicKey = AuthPublicKeyUtil
					.findAuthPublicKey(shortDid, keyId);
			
			// 检查公钥是否存在
			final String mbMcPublicKey = didPublicKey.getMbMcPublicKey();
			// If the lookup returns null, reading the key above throws a NullPointerException.
			// That exception and the two DidInvalidValueException throws here are caught at the
			// end and rethrown as DidSkillException with the same message.
			if (mbMcPublicKey == null || mbMcPublicKey.trim().isEmpty()) {
				throw new DidInvalidValueException("Not found public key by the DID[" +
						shortDid + "] and keyId[" + keyId + "]!");
			}

			// 检查公钥算法是否存在
			final CryptographicAlgorithm keyAlgorithm = didPublicKey.getKeyAlgorithm();
			// The algorithm comes from the stored key record, not from the caller, so the signer
			// verifies with the algorithm held for this DID and key ID.
			if (keyAlgorithm == null) {
				throw new DidInvalidValueException("Not found algorithm of public key by the DID[" +
						shortDid + "]!");
			}
			
			// 获取签名工作实例
			final UniversalSigner universalSigner =  UniversalSigner.builder()
					.keyAlgorithm(keyAlgorithm)
					.mbMcPublicKey(mbMcPublicKey)
					.build();
			
			// 校验签名
			boolean result = universalSigner.verifyByPublicKey(challengeWcd, signature);
			
			// 生成数字回执
			DidAuthReceipt receipt = null;
			// Only a verified signature produces a receipt, built by putLoginReceipt from the key
			// ID, algorithm and public key that passed. A mismatch is only logged and leaves
			// receipt null, so callers must read null as a rejected signature, not an error.
			if (result) {
				// 生成登录数字回执
				final UniversalRecorder universalRecorder = new UniversalRecorder();
				receipt = universalRecorder.putLoginReceipt(
						shortDid, challengeWcd,
						targetShortDid, targetDomain, keyId,
						keyAlgorithm, mbMcPublicKey);
				
				log.debug("Signature[{}] of challenge[{}] verified successfully using algorithm[{}] for the did[{}] and keyId[{}].",
						signature, challengeWcd, keyAlgorithm, shortDid, keyId);
			} else {
				log.warn("Signature[{}] of challenge[{}] failed to be verified using algorithm[{}] for the did[{}] and keyId[{}]!",
						signature, challengeWcd, keyAlgorithm, shortDid, keyId);
			}
			
			// 返回数字回执（验证失败时为 null）
			return receipt;
		} catch (Exception ex) {
			// Exceptions from UniversalRecorder also land here, so a receipt failure after a valid
			// signature surfaces as a DidSkillException, not a null result.
			log.error("Failed to verify the signature with error: {}", ex.getMessage(), ex);
			throw new DidSkillException(ex.getMessage(), ex);
		}
	}
	
	
	/** 若类型相同，则视其对象相同 */
	@Override
	public boolean equals(Object obj) {
		// Equality ignores every field but the type, so two verifiers with different DIDs or
		// signatures compare equal.
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final DidSkill<?> didSkill = (DidSkill) obj;
		return this.getType().equals(didSkill.getType());
	}
	
	
	
	/**
	 * 计算 HashCode
	 *
	 * @return HashCode
	 */
	@Override
	public int hashCode() {
		// Equal objects share the type and therefore the hash.
		return this.getType().hashCode();
	}
	
}
