/*
 * Signs strings with the held private key and checks signatures with the held public key through
 * the JCA Signature API. The signature name comes from whatever the configured algorithm reports.
 * signByPrivateKey returns Base64 text. The string overload of verifyByPublicKey decodes Base64
 * and then runs the same steps as the byte overload. A fresh Signature is made on each call, so
 * calls share only the three fields. Failures are logged and become null or false rather than
 * being thrown.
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

/**
 * Ed25519数字签名类
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
public class Ed25519Signature {
    private PublicKey publicKey;
    private PrivateKey privateKey;
    /**
     * Supplies the JCA signature name for every call; if it is unset, getInstance is reached with
     * a NullPointerException, which the catch blocks turn into null or false.
     */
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
            Signature sig = Signature.getInstance(algorithm.getNameInSignature());
            sig.initSign(privateKey);
            // getBytes uses the platform default charset, so for non-ASCII text a verifier must
            // encode the string with the same charset to get matching bytes.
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
