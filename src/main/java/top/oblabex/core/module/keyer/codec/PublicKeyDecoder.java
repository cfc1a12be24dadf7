/*
 * Decodes a public key string that is MultiBase-encoded and carries a MultiCodec prefix into a
 * DidPublicKey holding a JCA PublicKey and its detected algorithm. mbMcDecode strips the MultiBase
 * layer, then the MultiCodec prefix to get raw key bytes plus an algorithm, and dispatches to a
 * per-family helper for Ed25519, Ed448, EC curves, RSA or X25519/X448. Each helper wraps bare key
 * bytes into an X.509 SubjectPublicKeyInfo when needed and passes the DER to a KeyFactory. The
 * only state is the mbMcPublicKey field, which must be set through the builder, constructor or
 * setter before mbMcDecode is called. A static block registers Bouncy Castle once, because several
 * helpers ask for the "BC" provider by name.
 */
package top.oblabex.core.module.keyer.codec;

import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Security;
import java.security.spec.X509EncodedKeySpec;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.model.DidMultiCodec;
import top.oblabex.api.model.DidPublicKey;
import top.oblabex.api.util.DidMultiBaseUtil;
import top.oblabex.api.util.DidMultiCodecUtil;

/**
 * Lombok generates accessors, equals/hashCode, toString and a builder around the single field; the
 * object is mutable, so one decoder can be reused by resetting mbMcPublicKey between calls.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@Slf4j
@Builder
public class PublicKeyDecoder {

    /**
     * Public key in MultiBase
     * 其中的公钥已经用MultiCodec封装过了
     */
    protected String mbMcPublicKey;

    /** 在静态初始化块中注册BC提供者 */
    static {
        // Checking by name avoids adding a second Bouncy Castle instance when one is already
        // registered. addProvider appends at the lowest priority, so getInstance calls that name
        // no provider still prefer the JDK providers.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * 从Multibase & MultiCodec编码的公钥字符串中解码出DidPublicKey
     *
     * @return 解码得到的DidPublicKey
     */
    public DidPublicKey mbMcDecode() throws KeyException {
        // This check sits outside the try block, so it surfaces as DidIllegalArgumentException
        // rather than being wrapped in KeyException.
        if (this.mbMcPublicKey == null) {
            throw new DidIllegalArgumentException("Public key string in MultiBase prefixed with MultiCodec must not be null");
        }

        // 解码将得到“MultiCodec”原始的公钥字节数组，其中包含了加密算法信息，所以我们继续解码出原始的公钥字节数组
        byte[] mbDecodedBytes = DidMultiBaseUtil.mbDecode(this.mbMcPublicKey);
        log.debug("Decoded with MultiBase {} bytes.", mbDecodedBytes.length);

        // Declared before the try so the catch message can name the algorithm; it is still null if
        // MultiCodec decoding fails, giving "for algorithm null".
        CryptographicAlgorithm detectedAlgorithm = null;
        PublicKey publicKey = null;
        DidPublicKey.DidPublicKeyBuilder publicKeyBuilder = DidPublicKey.builder();

        // Any exception thrown in here, including DidIllegalArgumentException from the helpers, is
        // rethrown as KeyException with the original as its cause. A MultiBase decoding failure on
        // the line above is not covered.
        try {
            // 解码MultiCodec
            DidMultiCodec multiCodec = DidMultiCodecUtil.decode(mbDecodedBytes);
            byte[] mbMcDecodedBytes = multiCodec.getRawKeyBytes();
            detectedAlgorithm = multiCodec.getKeyAlgorithm();
            log.debug("Decoded with MultiBase & MultiCodec {} bytes and detected CryptographicAlgorithm: {}",
                    mbMcDecodedBytes.length, detectedAlgorithm);

            // 根据检测到的算法类型解码公钥
            if (detectedAlgorithm.isEdDSAEd25519()) {
                publicKey = decodeEd25519PublicKey(mbMcDecodedBytes);
                publicKeyBuilder.publicKey(publicKey);
                publicKeyBuilder.keyAlgorithm(detectedAlgorithm);
                return publicKeyBuilder.build();
            } else if (detectedAlgorithm.isEdDSAEd448()) {
                publicKey = decodeEd448PublicKey(mbMcDecodedBytes);
                publicKeyBuilder.publicKey(publicKey);
                publicKeyBuilder.keyAlgorithm(detectedAlgorithm);
                return publicKeyBuilder.build();
            } else if (detectedAlgorithm.isNistECDSA() || detectedAlgorithm.isECDSASecp256k1()) {
                publicKey = decodeECPublicKey(mbMcDecodedBytes, detectedAlgorithm);
                publicKeyBuilder.publicKey(publicKey);
                publicKeyBuilder.keyAlgorithm(detectedAlgorithm);
                return publicKeyBuilder.build();
            } else if (detectedAlgorithm.isRSA()) {
                // RSA使用X509EncodedKeySpec进行解码
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(mbMcDecodedBytes);
                KeyFactory keyFactory = getKeyFactory(detectedAlgorithm);
                publicKey = keyFactory.generatePublic(keySpec);
                publicKeyBuilder.publicKey(publicKey);
                publicKeyBuilder.keyAlgorithm(detectedAlgorithm);
                return publicKeyBuilder.build();
            } else if (detectedAlgorithm == CryptographicAlgorithm.ECDH_X25519 || detectedAlgorithm == CryptographicAlgorithm.ECDH_X448) {
                publicKey = decodeX25519PublicKey(mbMcDecodedBytes, detectedAlgorithm);
                publicKeyBuilder.publicKey(publicKey);
                publicKeyBuilder.keyAlgorithm(detectedAlgorithm);
                return publicKeyBuilder.build();
            }

        } catch (Exception ex) {
            throw new KeyException("Failed to decode public key for algorithm " + detectedAlgorithm + ": " + ex.getMessage(), ex);
        }

        // Reached only when no branch matched. It is outside the try, so it escapes as
        // UnsupportedOperationException, not KeyException.
        throw new UnsupportedOperationException("Unsupported algorithm: " + detectedAlgorithm);
    }

    /**
     * 解码Ed25519公钥
     *
     * @param keyBytes Ed25519公钥字节数组
     * @return PublicKey对象
     */
    private PublicKey decodeEd25519PublicKey(byte[] keyBytes) throws Exception {
        // Ed25519原始公钥长度为32字节，否则可能已经是X.509格式
        byte[] x509Encoded;
        // Length is tested before the 0x30 tag, so a 32-byte raw key whose first byte happens to
        // be 0x30 is still wrapped. Wrapping 32 bytes yields the 44-byte SubjectPublicKeyInfo: a
        // 12-byte header plus the key.
        if (keyBytes.length == 32) {
            // 原始32字节格式，需要包装为SubjectPublicKeyInfo
            AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519);
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, keyBytes);
            x509Encoded = spki.getEncoded();
        } else if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            // 检查是否以0x30开头（ASN.1 SEQUENCE标记，表示X.509格式）
            // 看起来已经是X.509格式
            x509Encoded = keyBytes;
        } else {
            // Empty input and every other length that does not start with 0x30 end here;
            // mbMcDecode reports it as KeyException.
            throw new DidIllegalArgumentException("Ed25519 public key must be 32 bytes, got " + keyBytes.length);
        }

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
        // Requests BC by name, which depends on the static registration block.
        KeyFactory keyFactory = KeyFactory.getInstance("Ed25519", "BC");
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 解码Ed448公钥（尝试两种格式）
     *
     * @param keyBytes Ed448公钥字节数组
     * @return PublicKey对象
     */
    private PublicKey decodeEd448PublicKey(byte[] keyBytes) throws Exception {
        log.debug("Decoding Ed448 public key, input length: {}, first byte: {}",
                keyBytes.length, keyBytes.length > 0 ? String.format("%02x", keyBytes[0]) : "null");

        // 首先尝试作为X.509 DER编码格式
        try {
            // The first attempt treats the input as DER. A bare 57-byte key is not a valid
            // SEQUENCE, so it fails here and falls through to the catch.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("Ed448", "BC");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            log.debug("Ed448 public key decoded successfully as X.509 format");
            return publicKey;
        } catch (Exception e) {
            log.debug("Direct X.509 decode failed: {}", e.getMessage());

            // 如果直接解码失败，尝试从字节数组中提取原始密钥
            // 原始Ed448公钥是57字节
            byte[] rawKey = extractRawEd448Key(keyBytes);
            // For example, 57 bytes are wrapped as they are, 60 bytes are cut to their first 57,
            // and anything shorter returns null and is rejected. The wrapped structure is 69
            // bytes: a 12-byte header plus 57.
            if (rawKey != null && rawKey.length == 57) {
                // 正确包装为X.509 SubjectPublicKeyInfo格式用于生成PublicKey对象
                AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed448);
                SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, rawKey);
                X509EncodedKeySpec keySpec = new X509EncodedKeySpec(spki.getEncoded());
                KeyFactory keyFactory = KeyFactory.getInstance("Ed448", "BC");
                PublicKey publicKey = keyFactory.generatePublic(keySpec);
                log.debug("Ed448 public key decoded from raw format");
                return publicKey;
            }

            // Inside mbMcDecode this becomes KeyException with this message.
            throw new DidIllegalArgumentException("Ed448 public key invalid format, length: " + keyBytes.length);
        }
    }

    /**
     * 尝试从字节数组中提取原始Ed448公钥（57字节）
     *
     * @param keyBytes 可能包含额外字节的字节数组
     * @return 提取的57字节原始密钥，如果提取失败则返回null
     */
    private byte[] extractRawEd448Key(byte[] keyBytes) {
        // No caller in this class passes null, so this only guards direct calls.
        if (keyBytes == null) {
            return null;
        }

        // 如果整个数组正好是57字节，直接返回
        if (keyBytes.length == 57) {
            return keyBytes;
        }

        // 如果长度大于57，取开头的57字节
        if (keyBytes.length > 57) {
            // The offset stays 0, so the candidate is always the leading 57 bytes and anything
            // past index 56 is dropped.
            int offset = 0;
            if (offset <= keyBytes.length - 57) {
                byte[] candidate = new byte[57];
                System.arraycopy(keyBytes, offset, candidate, 0, 57);
                log.debug("Extracted candidate raw key at offset {}, trying to use", offset);
                return candidate;
            }
        }

        // Inputs shorter than 57 bytes, including empty ones, give null.
        return null;
    }

    /**
     * 解码EC公钥（NIST曲线和secp256k1）
     *
     * @param keyBytes EC公钥字节数组
     * @param algorithm 加密算法
     * @return PublicKey对象
     */
    private PublicKey decodeECPublicKey(byte[] keyBytes, CryptographicAlgorithm algorithm) throws Exception {
        log.debug("Decoding EC public key, length: {}, first byte: {}",
                keyBytes.length, keyBytes.length > 0 ? String.format("%02x", keyBytes[0]) : "null");

        // 确定曲线OID
        String curveOid;
        int expectedUncompressedLength; // 未压缩格式长度
        int expectedCompressedLength; // 压缩格式长度

        // Each case sets the named-curve OID and two point sizes. Uncompressed is 0x04 plus both
        // coordinates; compressed is 0x02 or 0x03 plus x. For P-521, 521 bits round up to 66
        // bytes, so the sizes are 1+66+66=133 and 1+66=67.
        switch (algorithm) {
            case ECDSA_Secp256r1:
                curveOid = "1.2.840.10045.3.1.7"; // NIST P-256
                expectedUncompressedLength = 65; // 1 + 32 + 32
                expectedCompressedLength = 33;   // 1 + 32
                break;
            case ECDSA_Secp384r1:
                curveOid = "1.3.132.0.34"; // NIST P-384 (SECP384R1)
                expectedUncompressedLength = 97; // 1 + 48 + 48
                expectedCompressedLength = 49;   // 1 + 48
                break;
            case ECDSA_Secp521r1:
                curveOid = "1.3.132.0.35"; // NIST P-521 (SECP521R1)
                expectedUncompressedLength = 133; // 1 + 66 + 66
                expectedCompressedLength = 67;     // 1 + 66
                break;
            case ECDSA_Secp256k1:
                curveOid = "1.3.132.0.10"; // secp256k1
                expectedUncompressedLength = 65; // 1 + 32 + 32
                expectedCompressedLength = 33;   // 1 + 32
                break;
            default:
                // mbMcDecode routes by isNistECDSA, so any NIST variant not listed here ends at
                // this throw and is reported as KeyException.
                throw new DidIllegalArgumentException("Unknown EC algorithm: " + algorithm);
        }

        // 首先包装为SubjectPublicKeyInfo格式
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier(curveOid);
        // The curve goes in as the parameter of id-ecPublicKey, which is the standard named-curve
        // form the BC EC KeyFactory expects.
        AlgorithmIdentifier algId = new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, oid);

        // 先尝试整个数组，如果长度超过预期，查找第一个0x04字节（未压缩格式标记）
        byte[] rawPoint = keyBytes;
        // A DER SubjectPublicKeyInfo (0x30) gives its point directly: the curve OID may hold 0x04
        if (rawPoint.length > expectedUncompressedLength && rawPoint[0] == 0x30) {
            // The point is taken out of the BIT STRING and re-wrapped below with this method's
            // curve OID, so a curve named inside the input DER is replaced by the one from the
            // MultiCodec.
            rawPoint = SubjectPublicKeyInfo.getInstance(rawPoint).getPublicKeyData().getOctets();
        }
        if (rawPoint.length > expectedUncompressedLength) {
            // The scan takes the first 0x04 whose full window still fits. For 70 bytes on P-256,
            // offsets 0 through 5 are checked and 65 bytes are copied. If no 0x04 is found, the
            // whole array is kept.
            for (int offset = 0; offset <= rawPoint.length - expectedUncompressedLength; offset++) {
                if (rawPoint[offset] == 0x04) {
                    byte[] candidate = new byte[expectedUncompressedLength];
                    System.arraycopy(rawPoint, offset, candidate, 0, expectedUncompressedLength);
                    rawPoint = candidate;
                    log.debug("Found uncompressed EC point at offset {}, length: {}", offset, rawPoint.length);
                    break;
                }
            }
        }

        // 检查EC点格式，不符合预期时仍按原样使用
        if (rawPoint.length == expectedUncompressedLength && rawPoint[0] == 0x04) {
            // 标准未压缩格式
            log.debug("Using uncompressed EC point (length: {})", rawPoint.length);
        } else if (rawPoint.length == expectedCompressedLength && (rawPoint[0] == 0x02 || rawPoint[0] == 0x03)) {
            // 标准压缩格式
            log.debug("Using compressed EC point (length: {})", rawPoint.length);
        } else {
            // Nothing is rejected here; the KeyFactory below decides, and its failure becomes
            // KeyException in mbMcDecode.
            log.warn("Unexpected EC point length: {}, trying to use as-is", rawPoint.length);
        }

        SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, rawPoint);
        byte[] encoded = spki.getEncoded();

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(encoded);
        // BC parses the point against the curve named in algId, so compressed and uncompressed
        // forms arrive in the same structure.
        KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        log.debug("EC public key decoded successfully for algorithm: {}", algorithm);
        return publicKey;
    }

    /**
     * 解码X25519公钥
     *
     * @param keyBytes X25519公钥字节数组
     * @param algorithm 加密算法
     * @return PublicKey对象
     */
    private PublicKey decodeX25519PublicKey(byte[] keyBytes, CryptographicAlgorithm algorithm) throws Exception {
        String oid;
        String keyAlg;
        int rawLength;
        // Any algorithm other than X25519 is treated as X448; mbMcDecode sends only these two
        // here.
        if (algorithm == CryptographicAlgorithm.ECDH_X25519) {
            oid = "1.3.101.110";
            keyAlg = "X25519";
            rawLength = 32;
        } else {
            oid = "1.3.101.111";
            keyAlg = "X448";
            rawLength = 56;
        }
        // 检查是否以0x30开头（ASN.1 SEQUENCE标记，表示X.509格式）；原始公钥（32或56字节）可能也以0x30开头，先按长度判断
        byte[] x509Encoded;
        // Raw input of any other length is wrapped without a length check. Size validation is
        // left to the KeyFactory.
        if (keyBytes.length != rawLength && keyBytes.length > 0 && keyBytes[0] == 0x30) {
            // 看起来已经是X.509格式
            x509Encoded = keyBytes;
        } else {
            // 原始格式，需要包装为SubjectPublicKeyInfo
            ASN1ObjectIdentifier xOid = new ASN1ObjectIdentifier(oid);
            // The identifier carries only the OID with no parameters, which is the form RFC 8410
            // specifies for X25519 and X448.
            AlgorithmIdentifier algId = new AlgorithmIdentifier(xOid);
            SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(algId, keyBytes);
            x509Encoded = spki.getEncoded();
        }

        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(x509Encoded);
        // The KeyFactory comes from the enum's own KeyFactory name and provider flag, not from the
        // local algorithm string.
        KeyFactory keyFactory = getKeyFactory(algorithm);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 获取KeyFactory实例
     *
     * @param algorithm 加密算法
     * @return KeyFactory实例
     */
    private KeyFactory getKeyFactory(CryptographicAlgorithm algorithm) throws Exception {
        String keyAlg = algorithm.getNameInKeyFactory();
        // Algorithms that do not need Bouncy Castle use the JDK provider search order. getInstance
        // throws if no registered provider supports the name.
        String provider = algorithm.requiresBouncyCastle() ? "BC" : null;

        if (provider != null) {
            return KeyFactory.getInstance(keyAlg, provider);
        } else {
            return KeyFactory.getInstance(keyAlg);
        }
    }

}
