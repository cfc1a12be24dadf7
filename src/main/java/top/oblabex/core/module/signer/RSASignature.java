/*
 * Signs strings with the held private key and checks signatures with the held public key through
 * the JCA Signature API. It takes the signature name from the configured algorithm and uses the
 * default provider. The string sign method returns Base64. The string verify overload decodes
 * Base64 before running the same update-and-verify steps as the byte overload. Errors are logged
 * and become null or false.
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

import top.oblabex.api.enums.CryptographicAlgorithm;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j

public class RSASignature {
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private CryptographicAlgorithm algorithm;

    /**
     * Needs privateKey and algorithm set; the public key may be absent, so an instance built with
     * only a private key can still sign.
     */
    public String signByPrivateKey(String anyString) {
        // Both the text and the key are required; the null returned here is not logged, unlike the
        // failures caught below.
        if (privateKey == null || anyString == null) {
            return null;
        }
        try {
            Signature sig = Signature.getInstance(algorithm.getNameInSignature());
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

    public boolean verifyByPublicKey(byte[] origBytes, byte[] signatureBytes) {
        if (publicKey == null || origBytes == null || signatureBytes == null) {
            return false;
        }
        try {
            Signature sig = Signature.getInstance(algorithm.getNameInSignature());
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
            byte[] data = origString.getBytes();
            // Base64解码签名
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            Signature sig = Signature.getInstance(algorithm.getNameInSignature());
            sig.initVerify(publicKey);
            sig.update(data);
            return sig.verify(signatureBytes);
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }
        return false;
    }
}
