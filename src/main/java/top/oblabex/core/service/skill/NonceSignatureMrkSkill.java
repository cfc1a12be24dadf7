/*
 * Signs a challenge string for the Holder side with a given private key and algorithm, and returns
 * the signature. run first checks the calling scope, then takes its three inputs from the call
 * arguments or, when only a context is passed, from the builder-set fields. It validates them and
 * hands them to a UniversalSigner built for each call. Equality and hash code rest on the skill
 * type alone.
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
import top.oblabex.api.exception.DidSkillException;
import top.oblabex.api.model.DidSkill;
import top.oblabex.api.util.ObjectConvertUtil;
import top.oblabex.core.module.UniversalSigner;

/**
 * 功能技能：为 Holder 方生成 MC 私钥对随机数的签名
 *
 */
@Slf4j
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class NonceSignatureMrkSkill extends DidSkillSupported<String> {
	/** Skill 类型 */
	@Builder.Default
	private DidSkillType type = DidSkillType.NONCE_SIGNATURE_MAKE_RAW_KEY;
	/** 允许的调用域 */
	@Builder.Default
	private List<DidSideEnd> allowedSides = List.of(DidSideEnd.HOLDER);
	
	// 调用时焦点参数
	/** MC 私钥 */
	private String mbPrivateKey;
	/** 使用的密钥算法 */
	private CryptographicAlgorithm keyAlgorithm;
	/** 带上下文数据的随机数 */
	private String challengeWcd;
	
	
	/**
	 * 执行技能逻辑
	 * 
	 * @param args [0] context; [1] mbPrivateKey; [2] keyAlgorithm; [3] challenge of nonce (challengeWcd)
	 * @return Signature for target nonce
	 */
	@Override
	public String run(Object... args) throws DidSkillException {
		// [0] 检查调用域
		super.toCheckScope(this.allowedSides, args);
		// Locals, so concurrent calls on the kit's one instance keep their own values.
		String mbPrivateKey = this.mbPrivateKey;
		CryptographicAlgorithm keyAlgorithm = this.keyAlgorithm;
		String challengeWcd = this.challengeWcd;
		
		// [1] 获取传参，并按照约定装配参数（仅有上下文时沿用已设置的字段）
		if (args != null && args.length > 1) {
			// The count includes the context at index 0. For example, a call with three entries
			// fails with 'Needs 4 but gets 3', while a call with just the context skips this block
			// and keeps the field values.
			int numberOfArgs = 4;
			if (args.length != numberOfArgs) {
				throw new DidIllegalArgumentException("Wrong length of incoming arguments! Needs 4 but gets "
						+ args.length);
			}
			
			// These assignments change only the locals, so later context-only calls still use the
			// fields.
			mbPrivateKey   = ObjectConvertUtil.toType(args[1]);
			keyAlgorithm   = ObjectConvertUtil.toType(args[2]);
			challengeWcd   = ObjectConvertUtil.toType(args[3]);
		}
		
		// 检查参数合法性
		if (mbPrivateKey == null || mbPrivateKey.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty private key string!");
		}
		
		if (keyAlgorithm == null) {
			throw new DidIllegalArgumentException("Null or empty key algorithm!");
		}

		if (challengeWcd == null || challengeWcd.trim().isEmpty()) {
			throw new DidIllegalArgumentException("Null or empty nonce with context data!");
		}

		// 执行主逻辑（业务逻辑）
		try {
			// The signer is built from the validated locals. Any exception from building it or
			// signing is logged and rethrown as a DidSkillException that keeps the original
			// message and cause.
			final UniversalSigner universalSigner = UniversalSigner.builder()
					.keyAlgorithm(keyAlgorithm)
					.mbPrivateKey(mbPrivateKey)
					.build();
			final String signature = universalSigner.signByPrivateKey(challengeWcd);
			log.debug("Made challenge[{}] into signature[{}] successfully.",
					challengeWcd, signature);
			
			return signature;
		} catch (Exception ex) {
			log.error("Failed to sign the challenge with error: {}", ex.getMessage(), ex);
			throw new DidSkillException(ex.getMessage(), ex);
		}
	}
	
	
	/** 若类型相同，则视其对象相同 */
	@Override
	public boolean equals(Object obj) {
		// Two instances with the same type are equal whatever their key, algorithm or challenge
		// fields hold, and instances of another class never are.
		if (this == obj) return true;
		if (obj == null || getClass() != obj.getClass()) return false;
		final DidSkill<?> didSkill = (DidSkill) obj;
		return this.getType().equals(didSkill.getType());
	}
	
	
	@Override
	public int hashCode() {
		// Hashing the type alone keeps hashCode consistent with equals.
		return this.getType().hashCode();
	}
	
}
