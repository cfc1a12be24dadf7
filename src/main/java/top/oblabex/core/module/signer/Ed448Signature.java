/*
 * Signs strings and checks signatures with held keys, pinning every JCA lookup to the BouncyCastle
 * provider, which must already be registered or each call fails. The plain sign and verify methods
 * mirror the other signers: Base64 output, Base64 or raw input on verify, and null or false on
 * error. The context variants branch. A non-empty context sends the work to BouncyCastle's
 * low-level Ed448Signer, built from the keys' encoded forms, while a null or empty context falls
 * back to the JCA Signature. A signature made with a context verifies only through
 * verifyByPublicKeyWithContext given the same context string.
 */
package top.oblabex.core.module.signer;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.crypto.signers.Ed448Signer;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import top.oblabex.api.enums.CryptographicAlgorithm;

/**
 * Ed448数字签名类，使用BouncyCastle实现EdDSA算法
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class Ed448Signature {
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private CryptographicAlgorithm algorithm;

    /**
     * 使用私钥对字符串进行签名
     * @param anyString 待签名的字符串
     * @return 签名结果的Base64编码字符串
     */
    public String signByPrivateKey(String anyString) {
        if (privateKey == null || anyString == null) {
            return null;
        }
        try {
            // 使用BouncyCastle的EdDSA算法
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), BouncyCastleProvider.PROVIDER_NAME);
            sig.initSign(privateKey);
            sig.update(anyString.getBytes());
            byte[] signatureBytes = sig.sign();
            // 将签名结果转换为Base64字符串
            return Base64.getEncoder().encodeToString(signatureBytes);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * 使用公钥验证签名
     * @param origBytes 原始数据
     * @param signatureBytes 签名数据
     * @return 验证结果，true表示验证通过，false表示验证失败
     */
    public boolean verifyByPublicKey(byte[] origBytes, byte[] signatureBytes) {
        if (publicKey == null || origBytes == null || signatureBytes == null) {
            return false;
        }
        try {
            // 使用BouncyCastle的EdDSA算法
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), BouncyCastleProvider.PROVIDER_NAME);
            sig.initVerify(publicKey);
            sig.update(origBytes);
            return sig.verify(signatureBytes);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return false;
    }
    
    /**
     * 使用公钥验证字符串签名
     * @param origString 原始字符串
     * @param signatureBase64 Base64编码的签名
     * @return 验证结果，true表示验证通过，false表示验证失败
     */
    public boolean verifyByPublicKey(String origString, String signatureBase64) {
        if (publicKey == null || origString == null || signatureBase64 == null) {
            return false;
        }
        try {
            byte[] origBytes = origString.getBytes();
            // Base64解码签名
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            // 使用BouncyCastle的EdDSA算法
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), BouncyCastleProvider.PROVIDER_NAME);
            sig.initVerify(publicKey);
            sig.update(origBytes);
            return sig.verify(signatureBytes);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return false;
    }
    
    /**
     * 使用私钥对字符串进行签名（带上下文）
     * @param anyString 待签名的字符串
     * @param context 上下文字符串
     * @return 签名结果的Base64编码字符串
     * @throws Exception 当签名过程中发生错误时抛出异常
     */
    public String signByPrivateKeyWithContext(String anyString, String context) throws Exception {
        // Unlike the other methods, nothing here is caught: provider, key and encoding errors
        // propagate to the caller, while a missing key or text still yields null.
        if (privateKey == null || anyString == null) {
            return null;
        }
        // 使用BouncyCastle的EdDSA算法
        Signature sig = Signature.getInstance(algorithm.getNameInSignature(), BouncyCastleProvider.PROVIDER_NAME);
        sig.initSign(privateKey);
        // 处理上下文：上下文作为 Ed448 的上下文参数（RFC 8032），不写入数据
        if (context != null && !context.isEmpty()) {
            byte[] contextBytes = context.getBytes();
            // The limit counts encoded bytes, not characters: with a UTF-8 default charset, 100
            // three-byte characters make 300 bytes and are rejected.
            if (contextBytes.length > 255) {
                throw new IllegalArgumentException("Context length must not exceed 255 bytes");
            }
            // The JCA signature takes no context, so BouncyCastle's Ed448 signer carries it, and
            // the signature verifies only with the same context.
            Ed448Signer signer = new Ed448Signer(contextBytes);
            // The JCA key is re-read from its encoded form into BouncyCastle's parameter type,
            // because Ed448Signer is initialised with BouncyCastle parameters rather than a
            // java.security key.
            signer.init(true, PrivateKeyFactory.createKey(privateKey.getEncoded()));
            byte[] data = anyString.getBytes();
            signer.update(data, 0, data.length);
            return Base64.getEncoder().encodeToString(signer.generateSignature());
        }
        // Reached only for a null or empty context, so this runs the same steps as
        // signByPrivateKey and gives its result for the same text.
        sig.update(anyString.getBytes());
        byte[] signatureBytes = sig.sign();
        // 将签名结果转换为Base64字符串
        return Base64.getEncoder().encodeToString(signatureBytes);
    }
    
    /**
     * 使用公钥验证签名（带上下文）
     * @param origString 原始字符串
     * @param signatureBase64 Base64编码的签名
     * @param context 上下文字符串
     * @return 验证结果，true表示验证通过，false表示验证失败
     */
    public boolean verifyByPublicKeyWithContext(String origString, String signatureBase64, String context) {
        if (publicKey == null || origString == null || signatureBase64 == null) {
            return false;
        }
        try {
            byte[] data = origString.getBytes();
            // Base64解码签名
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            // 使用BouncyCastle的EdDSA算法
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), BouncyCastleProvider.PROVIDER_NAME);
            sig.initVerify(publicKey);
            // 处理上下文：上下文作为 Ed448 的上下文参数（RFC 8032），不写入数据
            if (context != null && !context.isEmpty()) {
                byte[] contextBytes = context.getBytes();
                if (contextBytes.length > 255) {
                    // The signing method rejects a context this long, so no signature can exist
                    // for it and the check answers false instead of throwing.
                    return false;
                }
                Ed448Signer verifier = new Ed448Signer(contextBytes);
                // Rebuilds the BouncyCastle public key from the key's encoding so the low-level
                // verifier checks against the same key the JCA path would use.
                verifier.init(false, PublicKeyFactory.createKey(publicKey.getEncoded()));
                verifier.update(data, 0, data.length);
                return verifier.verifySignature(signatureBytes);
            }
            // The verifier must pass the same context string used when signing, or the
            // Ed448 context differs and verify returns false.
            sig.update(data);
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            // Every failure, including bad Base64 or a missing provider, becomes false without
            // logging, so callers cannot tell an error from a wrong signature.
            return false;
        }
    }
}
