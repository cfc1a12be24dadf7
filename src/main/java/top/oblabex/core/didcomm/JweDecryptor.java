/*
 * JWEs built by JweEncryptor are reversed. The iv, tag and ciphertext are decoded from Base64url,
 * and the tag is joined back onto the ciphertext. The AES key is derived from an X25519 agreement
 * between the recipient's private key and the ephemeral public key in the first recipient header,
 * using JweEncryptor.deriveKey with the same parameters. The result is decoded as UTF-8, and any
 * failure along the way becomes a DidCommException.
 */
package top.oblabex.core.didcomm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.crypto.agreement.X25519Agreement;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PublicKeyParameters;
import org.springframework.stereotype.Component;

import top.oblabex.api.dto.didcomm.JweStructure;
import top.oblabex.core.exception.DidCommException;

/**
 * JWE 解密器
 * 
 * 使用 X25519 + AES-256-GCM 解密 JweEncryptor 加密的消息
 */
@Slf4j
@Component
public class JweDecryptor {
    
    private static final String AES_GCM_256 = "AES/GCM/NoPadding";
    /**
     * The 128-bit tag length must match JweEncryptor, or GCM authentication fails.
     */
    private static final int GCM_TAG_LENGTH = 128;
    
    /**
     * 解密 JWE
     * 
     * @param jwe JWE 结构
     * @param privateKey 接收方 X25519 私钥 (原始 32 字节)
     * @return 明文字符串
     */
    public String decrypt(JweStructure jwe, byte[] privateKey) {
        try {
            // 解码各部分
            byte[] iv = Base64.getUrlDecoder().decode(jwe.getIv());
            byte[] tag = Base64.getUrlDecoder().decode(jwe.getTag());
            byte[] ciphertext = Base64.getUrlDecoder().decode(jwe.getCiphertext());
            
            // 合并密文和 Tag (GCM 模式需要)
            byte[] fullCiphertext = new byte[ciphertext.length + tag.length];
            // The JCE GCM cipher expects the tag appended to the ciphertext. For example, a 5-byte
            // ciphertext and a 16-byte tag form 21 bytes.
            System.arraycopy(ciphertext, 0, fullCiphertext, 0, ciphertext.length);
            System.arraycopy(tag, 0, fullCiphertext, ciphertext.length, tag.length);
            
            // 1. 派生内容加密密钥: 接收方私钥与 header 中发送方临时公钥 (epk) 做 X25519 协商
            byte[] cek = deriveContentEncryptionKey(privateKey, jwe);
            
            // 2. AES-256-GCM 解密
            Cipher cipher = Cipher.getInstance(AES_GCM_256);
            SecretKeySpec keySpec = new SecretKeySpec(cek, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            // No additional authenticated data is supplied, matching the encryptor, so the
            // protected header is not bound to the ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            
            // A wrong key or altered data makes the GCM tag check throw here, and the error is
            // wrapped below.
            byte[] plaintextBytes = cipher.doFinal(fullCiphertext);
            String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
            
            log.info("JWE decryption successful, plaintext length: {}", plaintext.length());
            return plaintext;
            
        } catch (Exception e) {
            log.error("JWE decryption failed: {}", e.getMessage(), e);
            // Every failure, including a missing epk or bad Base64, reaches the caller as a
            // DidCommException carrying the original message.
            throw new DidCommException("Failed to decrypt message: " + e.getMessage());
        }
    }
    
    /**
     * 从私钥与临时公钥派生内容加密密钥: X25519 共享密钥经与 JweEncryptor 相同的 KDF 派生
     */
    private byte[] deriveContentEncryptionKey(byte[] privateKey, JweStructure jwe) {
        // epk.x 为临时公钥的原始 32 字节
        Map<?, ?> epk = (Map<?, ?>) jwe.getRecipients().get(0).getHeader().get("epk");
        // epk.x must hold the raw 32-byte X25519 public key that createHeader wrote.
        byte[] ephemeralPublicKey = Base64.getUrlDecoder().decode((String) epk.get("x"));
        
        X25519Agreement keyAgreement = new X25519Agreement();
        // The private key must be the raw 32-byte X25519 scalar.
        keyAgreement.init(new X25519PrivateKeyParameters(privateKey));
        byte[] sharedSecret = new byte[keyAgreement.getAgreementSize()];
        keyAgreement.calculateAgreement(new X25519PublicKeyParameters(ephemeralPublicKey), sharedSecret, 0);
        
        // The "A256GCM" ID and 32-byte length must match the encryptor's call exactly, or the
        // derived keys differ.
        return JweEncryptor.deriveKey(sharedSecret, "A256GCM", 32);
    }
}
