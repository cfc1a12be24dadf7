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
 * SECP256R1 signature handler
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Slf4j
public class SecpR1Signature {
    
    /**
     * The no-args constructor and the builder can leave these null. A null key yields null or
     * false from the public methods, and a null algorithm throws inside the try.
     */
    private PublicKey publicKey;
    private PrivateKey privateKey;
    private CryptographicAlgorithm algorithm;
    
    /**
     * 使用私钥对字符串进行签名
     * 
     * @param anyString 要签名的字符串
     * @param forEthereum 是否输出 64 字节的 R||S 原始格式（否则输出 DER 格式）
     * @return signature 的 Base64 编码字符串
     */
    public String signByPrivateKey(String anyString, boolean forEthereum) {
        // 1. 常用的检查
        if (privateKey == null || anyString == null) {
            return null;
        }
        
        // 2. 实现签名算法
        try {
            // A fresh Signature per call carries no state from earlier calls. If the "BC" provider
            // is not registered, getInstance throws and null is returned.
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), "BC");
            sig.initSign(privateKey);
            // getBytes() encodes with the platform default charset, and verification must use the
            // same charset.
            sig.update(anyString.getBytes());
            byte[] signatureBytes = sig.sign();
            
            // The raw form is exactly 64 bytes, R followed by S. S is passed through as the
            // provider produced it.
            if (forEthereum) {
                // DER格式转换为 Raw 格式 (R || S)
                // 通常需要确保 S 值在 Low-S 范围内以符合 EIP-2
                // 注意：Java 的默认 SHA256withECDSA 输出的 S 值可能不是 Low-S 格式
                // 如果需要严格符合某些链的要求，可能需要手动处理 S 值
                
                // 转换 DER to Raw
                byte[] rawSignature = convertDerToRaw(signatureBytes);
                return Base64.getEncoder().encodeToString(rawSignature);
            } else {
                // 保持 DER 格式
                return Base64.getEncoder().encodeToString(signatureBytes);
            }
        } catch (Exception ex) {
            // Provider, key and parsing failures are all logged and collapse into null, with no
            // distinction from a null input.
            log.error(ex.getMessage(), ex);
            return null;
        }
    }
    
    /**
     * 使用公钥验证签名
     * 
     * @param origBytes 原始字节数组
     * @param signatureBytes 签名字节数组
     * @param forEthereum 签名是否为 64 字节的 R||S 原始格式（否则为 DER 格式）
     * @return 验证成功返回 true，否则 false
     */
    public boolean verifyByPublicKey(byte[] origBytes, byte[] signatureBytes, boolean forEthereum) {
        // 1. 常用的检查
        if (publicKey == null || origBytes == null || signatureBytes == null) {
            return false;
        }
        
        // 2. 实现验签算法
        try {
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), "BC");
            sig.initVerify(publicKey);
            sig.update(origBytes);
            
            if (forEthereum) {
                // 将 Raw 格式转回 DER 格式进行验证
                byte[] derSignature = convertRawToDer(signatureBytes);
                // convertRawToDer throws for any length other than 64, which surfaces as false
                // through the catch.
                return sig.verify(derSignature);
            } else {
                return sig.verify(signatureBytes);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * 使用公钥验证签名（Base64 编码的签名）
     * 
     * @param origString 原始字符串
     * @param signatureBase64 Base64 编码的签名
     * @param forEthereum 签名是否为 64 字节的 R||S 原始格式（否则为 DER 格式）
     * @return 验证成功返回 true，否则 false
     */
    public boolean verifyByPublicKey(String origString, String signatureBase64, boolean forEthereum) {
        // 1. 常用的检查
        if (publicKey == null || origString == null || signatureBase64 == null) {
            return false;
        }
        
        // 2. 实现验签算法
        try {
            byte[] origBytes = origString.getBytes();
            // Malformed Base64 throws here and is reported as false.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), "BC");
            sig.initVerify(publicKey);
            sig.update(origBytes);
            
            if (forEthereum) {
                // 将 Raw 格式转回 DER 格式进行验证
                byte[] derSignature = convertRawToDer(signatureBytes);
                return sig.verify(derSignature);
            } else {
                return sig.verify(signatureBytes);
            }
        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            return false;
        }
    }
    
    /**
     * 将 DER 格式签名转换为 R||S 格式（32字节 R + 32字节 S）
     * @param derSignature DER 格式签名
     * @return R||S 格式签名
     */
    private byte[] convertDerToRaw(byte[] derSignature) {
        // DER 格式: 0x30 [len] 0x02 [r_len] [r] 0x02 [s_len] [s]
        // 这里简化处理，假设长度都是单字节形式
        int index = 3; // 跳过 0x30、长度和 0x02
        
        // 解析 r
        int rLen = derSignature[index++];
        // This assumes short-form lengths, r's at offset 3. That holds for 256-bit curves,
        // where r and s take at most 33 bytes each.
        byte[] r = new byte[rLen];
        System.arraycopy(derSignature, index, r, 0, rLen);
        index += rLen;
        
        // 跳过 0x02
        index++;
        
        // 解析 s
        int sLen = derSignature[index++];
        byte[] s = new byte[sLen];
        System.arraycopy(derSignature, index, s, 0, sLen);
        
        // 构建 R||S 格式 (32字节 r + 32字节 s)
        byte[] rawSignature = new byte[64];
        
        // r、s 可能带有 0x00 前导字节，只取低 32 字节并右对齐
        int rCopyLen = Math.min(r.length, 32);
        int sCopyLen = Math.min(s.length, 32);
        
        // This copies the low 32 bytes right-aligned. A 33-byte s beginning with 0x00 fills
        // offsets 32-63. A 30-byte s fills offsets 34-63, leaving 32-33 zero.
        System.arraycopy(r, r.length - rCopyLen, rawSignature, 32 - rCopyLen, rCopyLen);
        System.arraycopy(s, s.length - sCopyLen, rawSignature, 64 - sCopyLen, sCopyLen);
        
        return rawSignature;
    }
    
    /**
     * 将 R||S 格式签名（32字节 R + 32字节 S）转换为 DER 格式
     * @param rawSignature R||S 格式签名
     * @return DER 格式签名
     */
    private byte[] convertRawToDer(byte[] rawSignature) {
        if (rawSignature.length != 64) {
            throw new IllegalArgumentException("Raw signature must be 64 bytes");
        }
        
        byte[] r = new byte[32];
        byte[] s = new byte[32];
        
        System.arraycopy(rawSignature, 0, r, 0, 32);
        System.arraycopy(rawSignature, 32, s, 0, 32);
        
        // 去除前导零
        r = stripLeadingZeros(r);
        s = stripLeadingZeros(s);
        
        // 构建 DER 格式
        byte[] derR = new byte[r.length + 2];
        derR[0] = 0x02; // INTEGER type
        derR[1] = (byte) r.length; // length
        System.arraycopy(r, 0, derR, 2, r.length);
        
        byte[] derS = new byte[s.length + 2];
        derS[0] = 0x02; // INTEGER type
        derS[1] = (byte) s.length; // length
        System.arraycopy(s, 0, derS, 2, s.length);
        
        // 构建完整的 DER 签名
        byte[] derSignature = new byte[2 + derR.length + derS.length];
        derSignature[0] = 0x30; // CONSTRUCTED | SEQUENCE
        // The maximum is 35 + 35 = 70, below 128, so one length byte always suffices. Two unpadded
        // 32-byte values give 0x44 and a 70-byte array.
        derSignature[1] = (byte) (derR.length + derS.length); // total length
        System.arraycopy(derR, 0, derSignature, 2, derR.length);
        System.arraycopy(derS, 0, derSignature, 2 + derR.length, derS.length);
        
        return derSignature;
    }
    
    /**
     * 去除数组前面的零字节
     */
    private byte[] stripLeadingZeros(byte[] bytes) {
        int start = 0;
        while (start < bytes.length && bytes[start] == 0) {
            start++;
        }
        
        // 如果第一个字节的最高位是1，需要添加一个0前导字节以保持正数的性质
        if (start < bytes.length && (bytes[start] & 0x80) != 0) {
            // Example: 00 C1 ... (32 bytes) gives start 1, then a 0x00 is prepended, making 32
            // bytes again so DER reads it as positive.
            byte[] result = new byte[bytes.length - start + 1];
            result[0] = 0; // 添加前导零
            System.arraycopy(bytes, start, result, 1, bytes.length - start);
            return result;
        }
        
        // Example: 00 00 3F ... gives start 2 and a 30-byte result with no sign byte needed.
        byte[] result = new byte[bytes.length - start];
        System.arraycopy(bytes, start, result, 0, bytes.length - start);
        return result;
    }
}
