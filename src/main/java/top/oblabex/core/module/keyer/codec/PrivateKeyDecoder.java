/*
 * Turns a MultiBase string into a java.security PrivateKey for Ed25519, Ed448, X25519, X448, four
 * EC curves and RSA. mbDecode decodes the string to bytes with DidMultiBaseUtil. It then picks the
 * algorithm, either from a two-byte MultiCodec prefix matched together with the exact key length,
 * or from the keyAlgorithm field, and hands the bytes to one per-algorithm decoder. Each Edwards,
 * Montgomery and EC decoder first reduces raw, prefixed or PKCS#8 DER input to the bare key bytes,
 * then builds a fresh PKCS#8 PrivateKeyInfo and lets a Bouncy Castle KeyFactory parse it; RSA
 * bytes go to the KeyFactory as PKCS#8 DER directly. The fields are set through the Lombok builder
 * or setters before mbDecode is called.
 */
package top.oblabex.core.module.keyer.codec;

import java.security.KeyException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.util.DidMultiBaseUtil;

/**
 * PrivateKeyDecoder - 私钥解码器（PKCS#8 格式）
 * <p>
 * 从 MultiBase 编码的私钥解码为 Java PrivateKey。
 * </p>
 */
@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrivateKeyDecoder {

    /** Bouncy Castle 安全提供者（静态初始化块确保只注册一次） */
    static {
        // Every EC and Edwards decoder below asks for the provider by the name BC, so it has to be
        // registered; the null check avoids adding it again when something else has already done
        // so.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    // ==================================================================================
    // 常量定义
    // ==================================================================================

    /** Ed25519 私钥 MultiCodec 前缀: ed25519-priv 0x1300（unsigned varint，下同） */
    private static final byte[] ED25519_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x80, 0x26};

    /** Ed448 私钥 MultiCodec 前缀: ed448-priv 0x1311 */
    private static final byte[] ED448_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x91, 0x26};

    /** X25519 私钥 MultiCodec 前缀: x25519-priv 0x1302 */
    private static final byte[] X25519_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x82, 0x26};

    /** X448 私钥 MultiCodec 前缀: x448-priv 0x1312 */
    private static final byte[] X448_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x92, 0x26};

    /** EC私钥 MultiCodec 前缀，每条曲线一个: secp256k1-priv 0x1301、p256-priv 0x1306、p384-priv 0x1307、p521-priv 0x1308 */
    private static final byte[] SECP256K1_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x81, 0x26};
    /**
     * Only the first byte tells these curves apart, so detectAlgorithmFromPrefix also requires the
     * exact scalar length after the prefix.
     */
    private static final byte[] P256_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x86, 0x26};
    private static final byte[] P384_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x87, 0x26};
    private static final byte[] P521_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x88, 0x26};

    /** RSA私钥 MultiCodec 前缀: rsa-priv 0x1305 */
    private static final byte[] RSA_PRIVATE_KEY_PREFIX = new byte[]{(byte) 0x85, 0x26};

    // ==================================================================================
    // 字段定义
    // ==================================================================================

    /**
     * MultiBase 编码的私钥
     */
    protected String mbPrivateKey;

    /**
     * 加密算法
     */
    protected CryptographicAlgorithm keyAlgorithm;

    /**
     * 原始私钥是否包含 MultiCodec 前缀
     * <p>默认值为 false。如需解析包含前缀的私钥，请设为 true。</p>
     */
    @Builder.Default
    protected boolean hasMultiCodecPrefix = false;

    // ==================================================================================
    // 解码方法
    // ==================================================================================

    /**
     * 将 MultiBase 编码的私钥解码为 Java PrivateKey
     *
     * @return 解码后的私钥
     * @throws KeyException 解码异常
     */
    public PrivateKey mbDecode() throws KeyException {
        // The null check sits outside the try below, so a null string surfaces as
        // DidIllegalArgumentException rather than as KeyException.
        if (mbPrivateKey == null) {
            throw new DidIllegalArgumentException("Private key in MultiBase must not be null");
        }

        // These decoded bytes go unchanged to both the prefix detection and the chosen decoder.
        byte[] keyBytes = DidMultiBaseUtil.mbDecode(mbPrivateKey);

        // 确定使用的算法：如果有前缀则尝试检测，否则使用显式指定的算法
        CryptographicAlgorithm detectedAlgorithm = null;
        // The prefix is only read here, never stripped. keyBytes still carries it, and each
        // decoder recognises the prefixed form by its exact length, except RSA, whose branch
        // removes it. When this flag is true, keyAlgorithm is ignored even if it is set.
        if (hasMultiCodecPrefix) {
            // 有前缀时，首先尝试从前缀检测算法
            detectedAlgorithm = detectAlgorithmFromPrefix(keyBytes);
            // Detection fails when the first two bytes match no known prefix, or when the length
            // does not fit that prefix's key; for example, an Ed25519 prefix followed by 31 key
            // bytes (33 in total).
            if (detectedAlgorithm == null) {
                throw new DidIllegalArgumentException("Unable to detect cryptographic algorithm from MultiCodec prefix");
            }
            log.debug("Detected algorithm from MultiCodec prefix: {}", detectedAlgorithm);
        } else {
            // 没有前缀时，必须显式指定算法
            if (keyAlgorithm == null) {
                throw new DidIllegalArgumentException("keyAlgorithm must be specified when hasMultiCodecPrefix is false");
            }
            // Without the flag the caller's algorithm is taken as is, yet the extractors still
            // accept prefixed or PKCS#8 input, so a 34-byte prefixed Ed25519 key decodes even when
            // the flag is false.
            detectedAlgorithm = keyAlgorithm;
        }

        // Any Exception raised in this block, including a decoder's own length error, is rewrapped
        // as KeyException with the algorithm named in the message.
        try {
            if (detectedAlgorithm.isEdDSAEd25519()) {
                return decodeEd25519PrivateKey(keyBytes);
            } else if (detectedAlgorithm.isEdDSAEd448()) {
                return decodeEd448PrivateKey(keyBytes);
            } else if (detectedAlgorithm.isNistECDSA() || detectedAlgorithm.isECDSASecp256k1()) {
                // secp256k1 and the NIST curves share one decoder, which takes the curve OID and
                // the scalar length from the algorithm.
                return decodeECPrivateKey(keyBytes, detectedAlgorithm);
            } else if (detectedAlgorithm.isRSA()) {
                // RSA bytes must be PKCS#8 DER; a MultiCodec prefix (which detected RSA) is removed
                // before they go to the key factory.
                PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(hasMultiCodecPrefix
                        ? Arrays.copyOfRange(keyBytes, RSA_PRIVATE_KEY_PREFIX.length, keyBytes.length) : keyBytes);
                // Only RSA goes through getKeyFactory; the other branches each build a KeyFactory
                // on the BC provider themselves.
                KeyFactory keyFactory = getKeyFactory(detectedAlgorithm);
                return keyFactory.generatePrivate(keySpec);
            } else if (detectedAlgorithm == CryptographicAlgorithm.ECDH_X25519) {
                // The two ECDH algorithms are matched by identity rather than by a predicate, so
                // only these two constants reach the Montgomery decoders.
                return decodeX25519PrivateKey(keyBytes);
            } else if (detectedAlgorithm == CryptographicAlgorithm.ECDH_X448) {
                return decodeX448PrivateKey(keyBytes);
            }
        } catch (Exception ex) {
            throw new KeyException("Failed to decode private key for algorithm " + detectedAlgorithm + ": " + ex.getMessage(), ex);
        }

        // Reached only when no branch matched. It lies outside the try, so it escapes as
        // UnsupportedOperationException and is not wrapped.
        throw new UnsupportedOperationException("Unsupported algorithm: " + detectedAlgorithm);
    }

    // ==================================================================================
    // 私钥前缀处理方法
    // ==================================================================================

    /**
     * 从 MultiCodec 前缀检测加密算法
     * <p>根据私钥的前缀头和长度来精确识别算法</p>
     *
     * @param keyBytes 原始密钥字节数组
     * @return 加密算法，如果无法识别则返回 null
     */
    private CryptographicAlgorithm detectAlgorithmFromPrefix(byte[] keyBytes) {
        // Two bytes are the least needed to read a prefix; shorter or null input yields null,
        // which mbDecode turns into an error.
        if (keyBytes == null || keyBytes.length < 2) {
            return null;
        }

        // Ed25519 私钥前缀检测：前两个字节为 0x80 0x26，总长度为 34 字节
        if (keyBytes.length >= 2 &&
                keyBytes[0] == ED25519_PRIVATE_KEY_PREFIX[0] &&
                keyBytes[1] == ED25519_PRIVATE_KEY_PREFIX[1] &&
                keyBytes.length == 34) {
            // 34 is 2 prefix bytes plus a 32-byte key.
            return CryptographicAlgorithm.EdDSA_Ed25519;
        }

        // Ed448 私钥前缀检测：前两个字节为 0x91 0x26，总长度为 59 字节
        if (keyBytes.length >= 2 &&
                keyBytes[0] == ED448_PRIVATE_KEY_PREFIX[0] &&
                keyBytes[1] == ED448_PRIVATE_KEY_PREFIX[1] &&
                keyBytes.length == 59) {
            // 59 is 2 prefix bytes plus a 57-byte Ed448 key.
            return CryptographicAlgorithm.EdDSA_Ed448;
        }

        // X25519 私钥前缀检测：前两个字节为 0x82 0x26，总长度为 34 字节
        if (keyBytes.length >= 2 &&
                keyBytes[0] == X25519_PRIVATE_KEY_PREFIX[0] &&
                keyBytes[1] == X25519_PRIVATE_KEY_PREFIX[1] &&
                keyBytes.length == 34) {
            // Same total length as Ed25519 (34); only the first prefix byte, 0x82 against 0x80,
            // separates the two.
            return CryptographicAlgorithm.ECDH_X25519;
        }

        // X448 私钥前缀检测：前两个字节为 0x92 0x26，总长度为 58 字节
        if (keyBytes.length >= 2 &&
                keyBytes[0] == X448_PRIVATE_KEY_PREFIX[0] &&
                keyBytes[1] == X448_PRIVATE_KEY_PREFIX[1] &&
                keyBytes.length == 58) {
            // 58 is 2 prefix bytes plus a 56-byte X448 key.
            return CryptographicAlgorithm.ECDH_X448;
        }

        // RSA 私钥前缀检测：前两个字节为 0x85 0x26
        if (keyBytes.length >= 2 &&
                keyBytes[0] == RSA_PRIVATE_KEY_PREFIX[0] &&
                keyBytes[1] == RSA_PRIVATE_KEY_PREFIX[1]) {
            // RSA keys have no fixed length, so the prefix alone decides, and any RSA key is
            // reported as RS256; mbDecode then looks up the KeyFactory with RS256's settings.
            return CryptographicAlgorithm.RS256;
        }

        // EC 私钥前缀检测：每条曲线有自己的 MultiCodec 前缀，其后为该曲线长度的标量
        for (CryptographicAlgorithm ecAlgorithm : new CryptographicAlgorithm[]{CryptographicAlgorithm.ECDSA_Secp256k1,
                CryptographicAlgorithm.ECDSA_Secp256r1, CryptographicAlgorithm.ECDSA_Secp384r1, CryptographicAlgorithm.ECDSA_Secp521r1}) {
            // Each curve's prefix is compared together with its scalar length from
            // getRawKeyLength; the top-of-method length check makes reading bytes 0 and 1 possible
            // here.
            byte[] ecPrefix = getMultiCodecPrefix(ecAlgorithm);
            // For example, 34 input bytes for a 256-bit curve and 68 for Secp521r1 (ceil(521 / 8) = 66).
            if (keyBytes[0] == ecPrefix[0] && keyBytes[1] == ecPrefix[1] &&
                    keyBytes.length == ecPrefix.length + getRawKeyLength(ecAlgorithm)) {
                return ecAlgorithm;
            }
        }

        // Either no prefix matched, or the length was wrong for the prefix that did.
        return null;
    }

    /**
     * 为原始密钥添加 MultiCodec 前缀
     *
     * @param rawKey   原始密钥字节数组
     * @param algorithm 加密算法
     * @return 带 MultiCodec 前缀的字节数组
     */
    private byte[] addMultiCodecPrefix(byte[] rawKey, CryptographicAlgorithm algorithm) {
        if (rawKey == null) {
            return null;
        }

        // The already-prefixed test below needs both the exact prefixed length and matching first
        // two bytes, so a raw key that merely starts with the prefix bytes but has the raw length
        // still gets a prefix added.
        byte[] prefix = getMultiCodecPrefix(algorithm);
        if (prefix == null) {
            // 不支持的算法，直接返回原始密钥
            return rawKey;
        }

        // 检查是否已经包含前缀
        if (rawKey.length == prefix.length + getRawKeyLength(algorithm) &&
                rawKey[0] == prefix[0] && rawKey[1] == prefix[1]) {
            // 已经包含前缀，直接返回
            return rawKey;
        }

        // 添加前缀
        byte[] withPrefix = new byte[prefix.length + rawKey.length];
        // Example: a 32-byte Ed25519 key becomes 34 bytes, 0x80 0x26 followed by the key.
        System.arraycopy(prefix, 0, withPrefix, 0, prefix.length);
        System.arraycopy(rawKey, 0, withPrefix, prefix.length, rawKey.length);
        return withPrefix;
    }

    /**
     * 获取原始密钥长度（不包括 MultiCodec 前缀）
     *
     * @param algorithm 加密算法
     * @return 原始密钥长度，如果不支持则返回 -1
     */
    private int getRawKeyLength(CryptographicAlgorithm algorithm) {
        // These are bare key sizes; detectAlgorithmFromPrefix and addMultiCodecPrefix add the 2
        // prefix bytes to them.
        if (algorithm == CryptographicAlgorithm.EdDSA_Ed25519 ||
                algorithm == CryptographicAlgorithm.ECDH_X25519) {
            return 32;
        } else if (algorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            return 57;
        } else if (algorithm == CryptographicAlgorithm.ECDH_X448) {
            return 56;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp256k1 ||
                algorithm == CryptographicAlgorithm.ECDSA_Secp256r1) {
            return 32;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp384r1) {
            return 48;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp521r1) {
            return 66;
        }
        // RSA and every other algorithm without a fixed key size end here.
        return -1;
    }

    /**
     * 获取指定算法的 MultiCodec 前缀
     *
     * @param algorithm 加密算法
     * @return MultiCodec 前缀字节数组，如果不支持则返回 null
     */
    private byte[] getMultiCodecPrefix(CryptographicAlgorithm algorithm) {
        // Each key type has its own prefix; the RSA one stands for all four RSA algorithms.
        if (algorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            return ED25519_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            return ED448_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDH_X25519) {
            return X25519_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDH_X448) {
            return X448_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp256k1) {
            return SECP256K1_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp256r1) {
            return P256_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp384r1) {
            return P384_PRIVATE_KEY_PREFIX;
        } else if (algorithm == CryptographicAlgorithm.ECDSA_Secp521r1) {
            return P521_PRIVATE_KEY_PREFIX;
        } else if (algorithm.isRSA()) {
            return RSA_PRIVATE_KEY_PREFIX;
        }
        // A null prefix makes addMultiCodecPrefix hand the key back unchanged instead of failing.
        return null;
    }

    // ==================================================================================
    // 各算法私钥解码实现 - 直接使用 PrivateKeyInfo
    // ==================================================================================

    /**
     * 解码 Ed25519 私钥 - 直接使用 PrivateKeyInfo 进行解码
     * <p>支持原始32字节私钥和PKCS#8格式</p>
     */
    private PrivateKey decodeEd25519PrivateKey(byte[] keyBytes) throws Exception {
        // 提取原始 32 字节私钥
        byte[] rawKey = extractRawEd25519Key(keyBytes);
        
        // The extractor returns null for input it does not recognise; both null and a wrong length
        // become this error, which mbDecode wraps in KeyException.
        if (rawKey == null || rawKey.length != 32) {
            throw new DidIllegalArgumentException(
                "Ed25519 private key must be 32 bytes, got " + 
                (rawKey == null ? "null" : rawKey.length));
        }

        // 直接使用 PrivateKeyInfo 构建
        AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed25519);
        // The raw key gets its own OCTET STRING before going into PrivateKeyInfo, so the encoded
        // privateKey field holds a nested OCTET STRING, the same form the extractor unwraps
        // through parsePrivateKey.
        DEROctetString privateKeyOctet = new DEROctetString(rawKey);
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, privateKeyOctet);
        
        // 编码为 PKCS#8 格式
        byte[] encoded = privateKeyInfo.getEncoded();
        
        // 用 BC 提供者生成 PrivateKey
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        // Naming BC here depends on the static block having registered it; otherwise getInstance
        // throws NoSuchProviderException.
        KeyFactory keyFactory = KeyFactory.getInstance("Ed25519", BouncyCastleProvider.PROVIDER_NAME);
        
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 提取原始 Ed25519 私钥（32字节）
     * <p>支持格式：</p>
     * <ul>
     *   <li>原始32字节私钥</li>
     *   <li>带 MultiCodec 前缀的私钥（34字节，前导 0x80 0x26）</li>
     *   <li>PKCS#8 ASN.1 编码的私钥</li>
     * </ul>
     */
    private byte[] extractRawEd25519Key(byte[] keyBytes) {
        if (keyBytes == null) {
            return null;
        }

        // 情况1：原始32字节私钥
        if (keyBytes.length == 32) {
            // The input array itself is returned, not a copy.
            return keyBytes;
        }

        // 情况2：带 MultiCodec 前缀的私钥（34字节，前导 0x80 0x26）
        if (keyBytes.length == 34 &&
            keyBytes[0] == ED25519_PRIVATE_KEY_PREFIX[0] &&
            keyBytes[1] == ED25519_PRIVATE_KEY_PREFIX[1]) {
            byte[] raw = new byte[32];
            // Skips the 2 prefix bytes: bytes 2 to 33 of the input are the key.
            System.arraycopy(keyBytes, 2, raw, 0, 32);
            return raw;
        }

        // 情况3：PKCS#8 ASN.1 编码的私钥
        if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            try {
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
                ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                ASN1OctetString octetString = ASN1OctetString.getInstance(privateKeyEncodable);
                // parsePrivateKey decodes the content of the privateKey field, which in the nested
                // form built by the decoder is itself an OCTET STRING holding the key.
                byte[] raw = octetString.getOctets();
                
                if (raw.length == 32) {
                    return raw;
                }
                // 如果解析出来的是34字节（带前缀），移除前缀
                if (raw.length == 34 && 
                    raw[0] == ED25519_PRIVATE_KEY_PREFIX[0] &&
                    raw[1] == ED25519_PRIVATE_KEY_PREFIX[1]) {
                    byte[] result = new byte[32];
                    System.arraycopy(raw, 2, result, 0, 32);
                    return result;
                }
            } catch (Exception e) {
                // Parse errors are only logged at debug; control falls through to the warning and
                // null, so the caller's length error is what gets reported.
                log.debug("Failed to parse PKCS#8 Ed25519 private key: {}", e.getMessage());
            }
        }

        // Example: a 33-byte input, or a DER key whose inner octets are 31 bytes long, ends here.
        log.warn("Unsupported Ed25519 private key format, length: {}", keyBytes.length);
        return null;
    }

    /**
     * 解码 Ed448 私钥 - 直接使用 PrivateKeyInfo 进行解码
     * <p>支持原始57字节私钥和PKCS#8格式</p>
     */
    private PrivateKey decodeEd448PrivateKey(byte[] keyBytes) throws Exception {
        // 提取原始 57 字节私钥
        byte[] rawKey = extractRawEd448Key(keyBytes);
        
        // Null or any length other than 57 is rejected here and rewrapped by mbDecode as
        // KeyException.
        if (rawKey == null || rawKey.length != 57) {
            throw new DidIllegalArgumentException(
                "Ed448 private key must be 57 bytes, got " + 
                (rawKey == null ? "null" : rawKey.length));
        }

        // 直接使用 PrivateKeyInfo 构建
        AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_Ed448);
        // Same nested OCTET STRING form as Ed25519, only with the Ed448 identifier and a 57-byte
        // key.
        DEROctetString privateKeyOctet = new DEROctetString(rawKey);
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, privateKeyOctet);
        
        // 编码为 PKCS#8 格式
        byte[] encoded = privateKeyInfo.getEncoded();
        
        // 用 BC 提供者生成 PrivateKey
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        // Requires the BC provider registered in the static block.
        KeyFactory keyFactory = KeyFactory.getInstance("Ed448", BouncyCastleProvider.PROVIDER_NAME);
        
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 提取原始 Ed448 私钥（57字节）
     * <p>支持格式：</p>
     * <ul>
     *   <li>原始57字节私钥</li>
     *   <li>带 MultiCodec 前缀的私钥（59字节，前导 0x91 0x26）</li>
     *   <li>PKCS#8 ASN.1 编码的私钥</li>
     * </ul>
     */
    private byte[] extractRawEd448Key(byte[] keyBytes) {
        if (keyBytes == null) {
            return null;
        }

        // 情况1：原始57字节私钥
        if (keyBytes.length == 57) {
            // The input array itself is returned, not a copy.
            return keyBytes;
        }

        // 情况2：带 MultiCodec 前缀的私钥（59字节，前导 0x91 0x26）
        if (keyBytes.length == 59 &&
            keyBytes[0] == ED448_PRIVATE_KEY_PREFIX[0] &&
            keyBytes[1] == ED448_PRIVATE_KEY_PREFIX[1]) {
            byte[] raw = new byte[57];
            // Bytes 2 to 58 of the prefixed input are the key.
            System.arraycopy(keyBytes, 2, raw, 0, 57);
            return raw;
        }

        // 情况3：PKCS#8 ASN.1 编码的私钥
        if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            try {
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
                ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                ASN1OctetString octetString = ASN1OctetString.getInstance(privateKeyEncodable);
                byte[] raw = octetString.getOctets();
                
                if (raw.length == 57) {
                    return raw;
                }
                // 如果解析出来的是59字节（带前缀），移除前缀
                if (raw.length == 59 && 
                    raw[0] == ED448_PRIVATE_KEY_PREFIX[0] &&
                    raw[1] == ED448_PRIVATE_KEY_PREFIX[1]) {
                    byte[] result = new byte[57];
                    System.arraycopy(raw, 2, result, 0, 57);
                    return result;
                }
            } catch (Exception e) {
                // A parse failure leads to the warning and null below, which the caller reports as
                // a length error.
                log.debug("Failed to parse PKCS#8 Ed448 private key: {}", e.getMessage());
            }
        }

        log.warn("Unsupported Ed448 private key format, length: {}", keyBytes.length);
        return null;
    }

    /**
     * 解码 X25519 私钥 - 直接使用 PrivateKeyInfo 进行解码
     * <p>支持原始32字节私钥和PKCS#8格式</p>
     */
    private PrivateKey decodeX25519PrivateKey(byte[] keyBytes) throws Exception {
        // 提取原始 32 字节私钥
        byte[] rawKey = extractRawX25519Key(keyBytes);
        
        // Null or any length other than 32 is rejected here, covering inner PKCS#8 octets of a
        // wrong size too.
        if (rawKey == null || rawKey.length != 32) {
            throw new DidIllegalArgumentException(
                "X25519 private key must be 32 bytes, got " + 
                (rawKey == null ? "null" : rawKey.length));
        }

        // 直接使用 PrivateKeyInfo 构建
        AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_X25519);
        // Same nested OCTET STRING form as the Edwards decoders, with the X25519 identifier.
        DEROctetString privateKeyOctet = new DEROctetString(rawKey);
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, privateKeyOctet);
        
        // 编码为 PKCS#8 格式
        byte[] encoded = privateKeyInfo.getEncoded();
        
        // 用 BC 提供者生成 PrivateKey
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        // Requires the BC provider registered in the static block.
        KeyFactory keyFactory = KeyFactory.getInstance("X25519", BouncyCastleProvider.PROVIDER_NAME);
        
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 提取原始 X25519 私钥（32字节）
     * <p>支持格式：</p>
     * <ul>
     *   <li>原始32字节私钥</li>
     *   <li>带 MultiCodec 前缀的私钥（34字节，前导 0x82 0x26）</li>
     *   <li>PKCS#8 ASN.1 编码的私钥</li>
     * </ul>
     */
    private byte[] extractRawX25519Key(byte[] keyBytes) {
        if (keyBytes == null) {
            return null;
        }

        // 情况1：原始32字节私钥
        if (keyBytes.length == 32) {
            // The input array itself is returned, not a copy.
            return keyBytes;
        }

        // 情况2：带 MultiCodec 前缀的私钥（34字节，前导 0x82 0x26）
        if (keyBytes.length == 34 &&
            keyBytes[0] == X25519_PRIVATE_KEY_PREFIX[0] &&
            keyBytes[1] == X25519_PRIVATE_KEY_PREFIX[1]) {
            byte[] raw = new byte[32];
            // Bytes 2 to 33 of the prefixed input are the key.
            System.arraycopy(keyBytes, 2, raw, 0, 32);
            return raw;
        }

        // 情况3：PKCS#8 ASN.1 编码的私钥
        if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            try {
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
                ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                ASN1OctetString octetString = ASN1OctetString.getInstance(privateKeyEncodable);
                // Unlike the Edwards extractors, the inner octets are returned at any length and a
                // prefixed inner value is not stripped; decodeX25519PrivateKey accepts only 32
                // bytes.
                return octetString.getOctets();
            } catch (Exception e) {
                // A parse failure falls through to the warning and null, which the caller reports
                // as a length error.
                log.debug("Failed to parse PKCS#8 X25519 private key: {}", e.getMessage());
            }
        }

        log.warn("Unsupported X25519 private key format, length: {}", keyBytes.length);
        return null;
    }

    /**
     * 解码 X448 私钥 - 直接使用 PrivateKeyInfo 进行解码
     * <p>支持原始56字节私钥和PKCS#8格式</p>
     */
    private PrivateKey decodeX448PrivateKey(byte[] keyBytes) throws Exception {
        // 提取原始 56 字节私钥
        byte[] rawKey = extractRawX448Key(keyBytes);
        
        // Null or any length other than 56 is rejected here, covering inner PKCS#8 octets of a
        // wrong size too.
        if (rawKey == null || rawKey.length != 56) {
            throw new DidIllegalArgumentException(
                "X448 private key must be 56 bytes, got " + 
                (rawKey == null ? "null" : rawKey.length));
        }

        // 直接使用 PrivateKeyInfo 构建
        AlgorithmIdentifier algId = new AlgorithmIdentifier(EdECObjectIdentifiers.id_X448);
        // Same nested OCTET STRING form as the other Montgomery and Edwards keys, with the X448
        // identifier.
        DEROctetString privateKeyOctet = new DEROctetString(rawKey);
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, privateKeyOctet);
        
        // 编码为 PKCS#8 格式
        byte[] encoded = privateKeyInfo.getEncoded();
        
        // 用 BC 提供者生成 PrivateKey
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        // Requires the BC provider registered in the static block.
        KeyFactory keyFactory = KeyFactory.getInstance("X448", BouncyCastleProvider.PROVIDER_NAME);
        
        return keyFactory.generatePrivate(keySpec);
    }

    /**
     * 提取原始 X448 私钥（56字节）
     * <p>支持格式：</p>
     * <ul>
     *   <li>原始56字节私钥</li>
     *   <li>带 MultiCodec 前缀的私钥（58字节，前导 0x92 0x26）</li>
     *   <li>PKCS#8 ASN.1 编码的私钥</li>
     * </ul>
     */
    private byte[] extractRawX448Key(byte[] keyBytes) {
        if (keyBytes == null) {
            return null;
        }

        // 情况1：原始56字节私钥
        if (keyBytes.length == 56) {
            // The input array itself is returned, not a copy.
            return keyBytes;
        }

        // 情况2：带 MultiCodec 前缀的私钥（58字节，前导 0x92 0x26）
        if (keyBytes.length == 58 &&
            keyBytes[0] == X448_PRIVATE_KEY_PREFIX[0] &&
            keyBytes[1] == X448_PRIVATE_KEY_PREFIX[1]) {
            byte[] raw = new byte[56];
            // Bytes 2 to 57 of the prefixed input are the key.
            System.arraycopy(keyBytes, 2, raw, 0, 56);
            return raw;
        }

        // 情况3：PKCS#8 ASN.1 编码的私钥
        if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            try {
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
                ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                ASN1OctetString octetString = ASN1OctetString.getInstance(privateKeyEncodable);
                // Inner octets are returned at any length; decodeX448PrivateKey accepts only 56
                // bytes.
                return octetString.getOctets();
            } catch (Exception e) {
                // A parse failure falls through to the warning and null, which the caller reports
                // as a length error.
                log.debug("Failed to parse PKCS#8 X448 private key: {}", e.getMessage());
            }
        }

        log.warn("Unsupported X448 private key format, length: {}", keyBytes.length);
        return null;
    }

    /**
     * 解码 EC 私钥：提取原始标量后按曲线重建 PKCS#8 结构
     */
    private PrivateKey decodeECPrivateKey(byte[] keyBytes, CryptographicAlgorithm algorithm) throws Exception {
        log.debug("Decoding EC private key for algorithm: {}, input length: {}", algorithm, keyBytes.length);
        
        // 步骤1：提取原始标量字节（去除所有格式包装）
        byte[] rawScalar = extractRawECPrivateKeyScalar(keyBytes, algorithm);
        // Null means the input matched none of the three forms the extractor accepts for this
        // curve's scalar length.
        if (rawScalar == null) {
            throw new DidIllegalArgumentException("Failed to extract raw EC private key scalar");
        }
        
        log.debug("Extracted raw scalar, length: {}", rawScalar.length);
        
        // 步骤2：根据算法确定曲线OID
        String curveOid;
        // These are the standard named-curve OIDs for secp256k1, P-256, P-384 and P-521, in the
        // order of the case labels.
        switch (algorithm) {
            case ECDSA_Secp256k1:
                curveOid = "1.3.132.0.10";
                break;
            case ECDSA_Secp256r1:
                curveOid = "1.2.840.10045.3.1.7";
                break;
            case ECDSA_Secp384r1:
                curveOid = "1.3.132.0.34";
                break;
            case ECDSA_Secp521r1:
                curveOid = "1.3.132.0.35";
                break;
            default:
                throw new DidIllegalArgumentException("Unknown EC algorithm: " + algorithm);
        }
        
        // This one OID object goes into both the AlgorithmIdentifier and the ECPrivateKey
        // parameters, so the two always name the same curve.
        ASN1ObjectIdentifier curveOidObj = new ASN1ObjectIdentifier(curveOid);
        
        // 步骤3：构建 AlgorithmIdentifier
        AlgorithmIdentifier algId = new AlgorithmIdentifier(
            X9ObjectIdentifiers.id_ecPublicKey, 
            curveOidObj
        );
        
        // 步骤4：构建 ECPrivateKey 结构 (RFC 5915)
        // ECPrivateKey ::= SEQUENCE {
        //   version INTEGER { ecPrivkeyVer1(1) },
        //   privateKey OCTET STRING (size 1-MAX),
        //   parameters [0] EXPLICIT ECParameters OPTIONAL,
        //   publicKey [1] EXPLICIT BIT STRING OPTIONAL
        // }
        ASN1EncodableVector vector = new ASN1EncodableVector();
        vector.add(new ASN1Integer(1L));  // version = 1
        vector.add(new DEROctetString(rawScalar));  // privateKey (原始标量字节)
        
        // 添加 parameters [0] EXPLICIT (明确使用 DERTaggedObject)
        DERTaggedObject parameters = new DERTaggedObject(true, 0, curveOidObj);
        // Explicit tag [0] wraps the curve OID; the optional publicKey [1] is left out, so the
        // encoding carries only the scalar and the curve.
        vector.add(parameters);
        
        // DERSequence encodes the ECPrivateKey in DER form, which PrivateKeyInfo then places
        // inside its privateKey OCTET STRING.
        DERSequence ecPrivateKeySeq = new DERSequence(vector);
        
        // 步骤5：包装成 PrivateKeyInfo
        PrivateKeyInfo privateKeyInfo = new PrivateKeyInfo(algId, ecPrivateKeySeq);
        
        // 步骤6：编码为 PKCS#8 格式
        byte[] encoded = privateKeyInfo.getEncoded();
        
        // 步骤7：生成 PrivateKey
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(encoded);
        // One generic EC factory serves all four curves, because the curve is read from the
        // encoded parameters.
        KeyFactory keyFactory = KeyFactory.getInstance("EC", BouncyCastleProvider.PROVIDER_NAME);
        
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        log.debug("EC private key decoded successfully for algorithm: {}", algorithm);
        
        return privateKey;
    }
    
    /**
     * 从各种格式中提取原始 EC 私钥标量字节
     * <p>支持的格式：</p>
     * <ul>
     *   <li>原始标量字节（32/48/66字节）</li>
     *   <li>带 MultiCodec 前缀的标量</li>
     *   <li>PKCS#8 格式中的标量</li>
     * </ul>
     */
    private byte[] extractRawECPrivateKeyScalar(byte[] keyBytes, CryptographicAlgorithm algorithm) {
        if (keyBytes == null) {
            return null;
        }
        
        // 根据曲线确定标量长度
        int expectedLength;
        // These lengths repeat getRawKeyLength for the four curves; any other algorithm gets null
        // before its bytes are looked at.
        switch (algorithm) {
            case ECDSA_Secp256k1:
            case ECDSA_Secp256r1:
                expectedLength = 32;
                break;
            case ECDSA_Secp384r1:
                expectedLength = 48;
                break;
            case ECDSA_Secp521r1:
                expectedLength = 66;
                break;
            default:
                return null;
        }
        
        // 情况1：原始标量字节（已知长度）
        if (keyBytes.length == expectedLength) {
            log.debug("EC private key is raw scalar format");
            // The input array itself is returned. Only the exact length matches, so, for example,
            // a 31-byte P-256 scalar whose leading zero was dropped fits no case below and ends in
            // null.
            return keyBytes;
        }
        
        // 情况2：带 MultiCodec 前缀的原始标量（该曲线的前缀）
        if (keyBytes.length == expectedLength + 2 &&
            keyBytes[0] == getMultiCodecPrefix(algorithm)[0] &&
            keyBytes[1] == getMultiCodecPrefix(algorithm)[1]) {
            // For Secp521r1 that is 68 input bytes, of which bytes 2 to 67 are the scalar.
            byte[] raw = new byte[expectedLength];
            System.arraycopy(keyBytes, 2, raw, 0, expectedLength);
            log.debug("Extracted EC scalar from multicodec format");
            return raw;
        }
        
        // 情况3：PKCS#8 ASN.1 格式
        if (keyBytes.length > 0 && keyBytes[0] == 0x30) {
            try {
                PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(keyBytes);
                // parsePrivateKey decodes the privateKey field, which for an EC PKCS#8 key holds
                // the ECPrivateKey SEQUENCE.
                ASN1Encodable privateKey = privateKeyInfo.parsePrivateKey();
                
                // 现在 privateKey 应该是 ECPrivateKey 结构 (SEQUENCE)
                if (privateKey instanceof ASN1Sequence) {
                    ASN1Sequence seq = (ASN1Sequence) privateKey;
                    // ECPrivateKey: SEQUENCE { version, privateKey OCTET STRING, ... }
                    if (seq.size() >= 2) {
                        // Index 1 is the privateKey OCTET STRING after version at index 0; curve
                        // parameters carried in the input are not compared with the algorithm.
                        ASN1Encodable second = seq.getObjectAt(1);
                        // Only a DEROctetString instance is taken; an octet string of another
                        // class, or a scalar of the wrong length, falls through to null.
                        if (second instanceof DEROctetString) {
                            byte[] raw = ((DEROctetString) second).getOctets();
                            if (raw.length == expectedLength) {
                                log.debug("Extracted EC scalar from PKCS#8 ECPrivateKey");
                                return raw;
                            }
                        }
                    }
                } else if (privateKey instanceof DEROctetString) {
                    // 如果直接是 OCTET STRING，长度匹配时直接返回
                    byte[] raw = ((DEROctetString) privateKey).getOctets();
                    // Covers a privateKey field that holds the bare scalar as an OCTET STRING
                    // rather than an ECPrivateKey SEQUENCE.
                    if (raw.length == expectedLength) {
                        log.debug("Extracted EC scalar from PKCS#8 OCTET STRING");
                        return raw;
                    }
                }
            } catch (Exception e) {
                // A parse failure ends in the warning and null below, which decodeECPrivateKey
                // turns into an error that mbDecode wraps.
                log.debug("Failed to parse PKCS#8 EC private key: {}", e.getMessage());
            }
        }
        
        log.warn("Could not extract EC private key scalar from {} bytes", keyBytes.length);
        return null;
    }

    /**
     * Looks the factory up by the algorithm's own KeyFactory name and names BC only when the
     * algorithm says it needs it; otherwise the first installed provider offering that name is
     * used.
     */
    private KeyFactory getKeyFactory(CryptographicAlgorithm algorithm) throws Exception {
        String keyAlg = algorithm.getNameInKeyFactory();
        String provider = algorithm.requiresBouncyCastle() ? BouncyCastleProvider.PROVIDER_NAME : null;
        if (provider != null) {
            return KeyFactory.getInstance(keyAlg, provider);
        }
        return KeyFactory.getInstance(keyAlg);
    }
}
