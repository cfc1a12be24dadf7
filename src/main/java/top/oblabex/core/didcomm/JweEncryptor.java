/*
 * A text message is encrypted for one X25519 public key. Each call makes a new ephemeral X25519
 * key pair and agrees a shared secret with the recipient key. It turns that secret into a 32-byte
 * AES key with a Concat KDF and encrypts under AES-256-GCM with a random 12-byte IV. The tag is
 * split off, and the ephemeral public key is placed in the recipient header as epk for
 * JweDecryptor. The algorithm argument is only written into the headers and never chooses the key
 * agreement. deriveKey is shared with JweDecryptor, so both sides derive the same key.
 */
package top.oblabex.core.didcomm;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.crypto.agreement.kdf.ConcatenationKDFGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.params.KDFParameters;
import org.springframework.stereotype.Component;

import top.oblabex.api.dto.didcomm.JweStructure;
import top.oblabex.core.exception.DidCommException;

/**
 * JWE 加密器
 * 
 * 使用 X25519 + AES-256-GCM 加密消息
 */
@Slf4j
@Component
public class JweEncryptor {
    
    private static final String AES_GCM_256 = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 128;
    /**
     * GCM takes a 12-byte IV.
     */
    private static final int GCM_IV_LENGTH = 12;
    
    /**
     * A single SecureRandom instance supplies the IVs for all calls.
     */
    private final SecureRandom secureRandom = new SecureRandom();
    
    /**
     * 创建 JWE
     * 
     * @param plaintext 明文内容
     * @param recipientPublicKey 接收方公钥 (X25519, Base64)
     * @param algorithm 密钥协商算法
     * @return JWE 结构
     */
    public JweStructure encrypt(String plaintext, String recipientPublicKey, String algorithm) {
        try {
            // 生成临时 X25519 密钥对
            KeyPairGenerator generator = KeyPairGenerator.getInstance("X25519");
            KeyPair ephemeralKeyPair = generator.generateKeyPair();
            
            // 解析接收方 X25519 公钥
            byte[] recipientKeyBytes = Base64.getDecoder().decode(recipientPublicKey);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(recipientKeyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("X25519");
            PublicKey recipientKey = keyFactory.generatePublic(keySpec);
            
            // 密钥协商: X25519
            KeyAgreement keyAgreement = KeyAgreement.getInstance("X25519");
            keyAgreement.init(ephemeralKeyPair.getPrivate());
            keyAgreement.doPhase(recipientKey, true);
            // The X25519 shared secret is 32 bytes.
            byte[] sharedSecret = keyAgreement.generateSecret();
            
            // 派生内容加密密钥 (CEK)
            byte[] cek = deriveKey(sharedSecret, "A256GCM", 32);
            
            // 生成 IV
            byte[] iv = new byte[GCM_IV_LENGTH];
            // A fresh IV and a fresh ephemeral key are used on every call, so the same plaintext
            // never yields the same output.
            secureRandom.nextBytes(iv);
            
            // AES-256-GCM 加密
            Cipher cipher = Cipher.getInstance(AES_GCM_256);
            SecretKeySpec keySpecEnc = new SecretKeySpec(cek, "AES");
            GCMParameterSpec gcmSpec = new GCMParameterSpec(GCM_TAG_LENGTH, iv);
            cipher.init(Cipher.ENCRYPT_MODE, keySpecEnc, gcmSpec);
            
            // The JCE output is the ciphertext followed by the 16-byte tag.
            byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            
            // 分离密文和 Tag
            byte[] tag = ciphertext.length > 0 ? 
                Arrays.copyOfRange(ciphertext, ciphertext.length - GCM_TAG_LENGTH / 8, ciphertext.length) :
                new byte[0];
            byte[] actualCiphertext = ciphertext.length >= GCM_TAG_LENGTH / 8 ?
                Arrays.copyOf(ciphertext, ciphertext.length - GCM_TAG_LENGTH / 8) :
                ciphertext;
            
            // 构建 JWE 结构
            JweStructure.Recipient recipient = JweStructure.Recipient.builder()
                .encryptedKey(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(new byte[0]))
                .header(createHeader(ephemeralKeyPair, algorithm))
                .build();
            
            // The algorithm text is placed into the JSON as-is, and this header is not used as
            // additional authenticated data.
            String protectedHeader = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("{\"alg\":\"" + algorithm + "\",\"enc\":\"A256GCM\"}").getBytes());
            
            return JweStructure.builder()
                .protectedHeader(protectedHeader)
                .recipients(List.of(recipient))
                .iv(Base64.getUrlEncoder().withoutPadding().encodeToString(iv))
                .ciphertext(Base64.getUrlEncoder().withoutPadding().encodeToString(actualCiphertext))
                .tag(Base64.getUrlEncoder().withoutPadding().encodeToString(tag))
                .build();
                
        } catch (Exception e) {
            log.error("JWE encryption failed: {}", e.getMessage(), e);
            throw new DidCommException("Failed to encrypt message: " + e.getMessage());
        }
    }
    
    private Map<String, Object> createHeader(KeyPair ephemeralKeyPair, String algorithm) {
        // The header is a mutable HashMap so DidCommService can add kid afterwards; the epk map
        // inside is immutable.
        Map<String, Object> header = new HashMap<>();
        header.put("alg", algorithm);
        // x 为临时公钥的原始 32 字节 (RFC 8037), 不是 X.509 编码
        header.put("epk", Map.of(
            "kty", "OKP",
            "crv", "X25519",
            "x", Base64.getUrlEncoder().withoutPadding()
                .encodeToString(SubjectPublicKeyInfo.getInstance(ephemeralKeyPair.getPublic().getEncoded())
                    .getPublicKeyData().getBytes())
        ));
        return header;
    }
    
    /**
     * 密钥派生函数: JWA (RFC 7518 4.6.2) 的 Concat KDF (SHA-256), info 为 AlgorithmID,
     * PartyUInfo 与 PartyVInfo 为空. JweDecryptor 以同一函数派生解密密钥.
     */
    static byte[] deriveKey(byte[] sharedSecret, String info, int length) {
        // otherInfo is laid out as a 4-byte length and the AlgorithmID, two zero lengths for the
        // party info, then the key length in bits. For "A256GCM" and 32 bytes that is 4+7+4+4+4 =
        // 23 bytes, ending in 256.
        byte[] algorithmId = info.getBytes(StandardCharsets.US_ASCII);
        byte[] otherInfo = ByteBuffer.allocate(16 + algorithmId.length)
            .putInt(algorithmId.length).put(algorithmId)
            .putInt(0).putInt(0)
            .putInt(length * 8)
            .array();
        // With SHA-256, a 32-byte output takes a single hash round over a counter, the shared
        // secret and otherInfo.
        ConcatenationKDFGenerator kdf = new ConcatenationKDFGenerator(new SHA256Digest());
        kdf.init(new KDFParameters(sharedSecret, otherInfo));
        byte[] result = new byte[length];
        kdf.generateBytes(result, 0, length);
        return result;
    }
}
