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
 * Secp256k1 signature handler
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Slf4j
public class Secp256k1Signature {
    
    /**
     * Any of these can be left null by the no-args constructor or the builder. A null key makes
     * the public methods return null or false, and a null algorithm throws inside the try, ending
     * the same way.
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
        
        // 2. 实现签名算法，
        try {
            // A new Signature is made per call, so no signing state is carried between calls. The
            // "BC" provider must be registered, otherwise getInstance throws and the method
            // returns null.
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), "BC");
            sig.initSign(privateKey);
            // getBytes() uses the platform default charset, so signer and verifier must use the
            // same one for non-ASCII text to verify.
            sig.update(anyString.getBytes());
            byte[] signatureBytes = sig.sign();
            
            // The raw output is always 64 bytes, R then S, with no recovery byte appended.
            if (forEthereum) {
                // 转为以太坊格式并进行 Base64 编码
                // 以太坊格式是携带 v(recovery id)，RSV 样式拼接的 65 字节字符串
                // 这里简化处理，只取 R、S 部分
                byte[] rawSignature = convertDerToRaw(signatureBytes);
                return Base64.getEncoder().encodeToString(rawSignature);
            } else {
                // 这里兼容 JDK DER 格式的签名字节转为 Base64 编码即可
                return Base64.getEncoder().encodeToString(signatureBytes);
            }
        } catch (Exception ex) {
            // Every failure, such as a missing provider or an unusable key, is logged and reported
            // as null, the same as a null input.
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
                // 以太坊签名验证逻辑
                // 这里简化处理，实际应用中需要考虑 v 值恢复等
                // 先将 R||S 格式的签名转换为 DER 格式再验证
                byte[] derSignature = convertRawToDer(signatureBytes);
                // A raw signature that is not 64 bytes makes convertRawToDer throw, and the catch
                // turns that into false.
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
            // An invalid Base64 string throws here and ends as false, like a signature that does
            // not match.
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            
            Signature sig = Signature.getInstance(algorithm.getNameInSignature(), "BC");
            sig.initVerify(publicKey);
            sig.update(origBytes);
            
            if (forEthereum) {
                // 以太坊签名验证逻辑
                // 这里简化处理，实际应用中需要考虑 v 值恢复等
                // 先将 R||S 格式的签名转换为 DER 格式再验证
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
        // Lengths are read as single-byte short form, r's at offset 3. For 256-bit curves each
        // INTEGER is at most 33 bytes, so every length fits that form.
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
        
        // Each value is right-aligned. A 33-byte r with a 0x00 sign byte drops that byte and fills
        // offsets 0-31. A 31-byte r lands at offsets 1-31, leaving offset 0 zero.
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
        // At most 35 + 35 = 70, so the single-byte short length form always holds. For example,
        // two 33-byte padded values give 0x46 here and a 72-byte array.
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
            // Example: 00 00 9A ... (32 bytes) gives start 2 and a 31-byte result 00 9A ..., which
            // keeps the value positive as a DER INTEGER.
            byte[] result = new byte[bytes.length - start + 1];
            result[0] = 0; // 添加前导零
            System.arraycopy(bytes, start, result, 1, bytes.length - start);
            return result;
        }
        
        // Example: 00 7F ... gives start 1 and the remaining 31 bytes unchanged, because the high
        // bit is clear.
        byte[] result = new byte[bytes.length - start];
        System.arraycopy(bytes, start, result, 0, bytes.length - start);
        return result;
    }
}
