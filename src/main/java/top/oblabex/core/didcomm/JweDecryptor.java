package top.oblabex.core.didcomm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

import top.oblabex.api.dto.didcomm.JweStructure;
import top.oblabex.core.exception.DidCommException;

/**
 * JWE 解密器
 * 
 * 使用 AES-256-GCM 解密消息
 */
@Slf4j
@Component
public class JweDecryptor {
    
    private static final String AES_GCM_256 = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;
    
    /**
     * 解密 JWE
     * 
     * @param jwe JWE 结构
     * @param privateKey 接收方私钥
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
            System.arraycopy(ciphertext, 0, fullCiphertext, 0, ciphertext.length);
            System.arraycopy(tag, 0, fullCiphertext, ciphertext.length, tag.length);
            
            // 1. 派生内容加密密钥
            // 简化: 使用私钥作为对称密钥的来源
            byte[] cek = deriveContentEncryptionKey(privateKey);
            
            // 2. AES-256-GCM 解密
            Cipher cipher = Cipher.getInstance(AES_GCM_256);
            SecretKeySpec keySpec = new SecretKeySpec(cek, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec);
            
            byte[] plaintextBytes = cipher.doFinal(fullCiphertext);
            String plaintext = new String(plaintextBytes, StandardCharsets.UTF_8);
            
            log.info("JWE decryption successful, plaintext length: {}", plaintext.length());
            return plaintext;
            
        } catch (Exception e) {
            log.error("JWE decryption failed: {}", e.getMessage(), e);
            throw new DidCommException("Failed to decrypt message: " + e.getMessage());
        }
    }
    
    /**
     * 从私钥派生内容加密密钥
     */
    private byte[] deriveContentEncryptionKey(byte[] privateKey) {
        byte[] cek = new byte[32];
        
        // 简化实现: 复制私钥前 32 字节，不足部分补零
        for (int i = 0; i < 32 && i < privateKey.length; i++) {
            cek[i] = privateKey[i];
        }
        
        return cek;
    }
}
