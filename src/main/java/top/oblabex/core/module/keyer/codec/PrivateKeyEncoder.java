/*
 * Turns a java.security.PrivateKey into text or map forms: bare Base64 or Base58 of its
 * getEncoded() bytes, multibase strings of the raw key with an optional two-byte multicodec
 * prefix, a JWK map, and a PEM block. Callers set the fields through the builder and then call one
 * output method; every output method returns null when privateKey is null. keyAlgorithm picks
 * every branch: which raw-key unwrapping runs, which prefix and raw length apply, and which JWK
 * members are written. It is never checked against the key's actual type. The multibase paths go
 * through getRawPrivateKeyBytes and then the add or remove prefix helper. jwkPrivateKey derives
 * public members from the private key through BouncyCastle.
 */
package top.oblabex.core.module.keyer.codec;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed448PrivateKeyParameters;
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.X448PrivateKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;
import org.bouncycastle.util.BigIntegers;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.util.DidMultiBaseUtil;

/**
 * 密钥编码策略类
 * <p>
 * 根据带前缀的密钥算法 按密钥类型编码
 * <p>
 * 私钥使用示例：
 * [PrivateKeyEncoder.builder()
 *     .privateKey(privateKey)
 *     .keyAlgorithm(CryptographicAlgorithm.EdDSA_Ed25519)
 *     .keyMultibase(DidKeyMultibase.BASE64)
 *     .includeMultiCodecPrefix(true)
 *     .build().base64PrivateKey(), PrivateKeyEncoder.builder()
 *     .privateKey(privateKey)
 *     .keyAlgorithm(CryptographicAlgorithm.ECDH_X448)
 *     .keyMultibase(DidKeyMultibase.BASE64)
 *     .includeMultiCodecPrefix(true)
 *     .build().base64PrivateKey(),
 *     PrivateKeyEncoder.builder()
 *     .privateKey(privateKey)
 *     .keyAlgorithm(CryptographicAlgorithm.RSA_4096)
 *     .keyMultibase(DidKeyMultibase.BASE64)
 *     .build().base58PrivateKey(),
 *     PrivateKeyEncoder.builder()
 *     .privateKey(privateKey)
 *     .keyAlgorithm(CryptographicAlgorithm.RSA_4096)
 *     .keyMultibase(DidKeyMultibase.BASE58)
 *     .build().mbPrivateKey()]
 *
 */
@Slf4j
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class PrivateKeyEncoder {

    /**
     * Every public output method, including mbPrivateKey through its delegates, returns null while
     * this is unset.
     */
    private PrivateKey privateKey; // 密钥

    /**
     * Compared by identity in the raw-key and prefix helpers, so any value other than the four OKP
     * constants falls through to the whole encoded bytes and gets no prefix.
     */
    private CryptographicAlgorithm keyAlgorithm; // 明确指定的密钥类型

    /**
     * Only mbPrivateKey reads this. BASE58 selects Base58, and any other value, null included,
     * selects Base64. base64PrivateKey and base58PrivateKey ignore it.
     */
    private DidKeyMultibase keyMultibase; // 多基编码类型

    @Builder.Default
    private boolean includeMultiCodecPrefix = false; // 是否携带多编码解码器前缀

    // Multibase编码相关常量：MultiCodec 私钥代码的 unsigned varint 形式

    // Ed25519私钥前缀 ed25519-priv 0x1300
    private static final byte[] ED25519_PRIVATE_KEY_PREFIX = {(byte) 0x80, 0x26};
    // Ed448私钥前缀 ed448-priv 0x1311
    private static final byte[] ED448_PRIVATE_KEY_PREFIX = {(byte) 0x91, 0x26};
    // X25519私钥前缀 x25519-priv 0x1302
    private static final byte[] X25519_PRIVATE_KEY_PREFIX = {(byte) 0x82, 0x26};
    // X448私钥前缀 x448-priv 0x1312
    private static final byte[] X448_PRIVATE_KEY_PREFIX = {(byte) 0x92, 0x26};

    /**
     * 从指定的密钥算法编码私钥
     * 不带编码格式标识，也不带多编码编码解码器前缀
     *
     * @return Base64编码的私钥
     */
    public String base64PrivateKey() {
        // Unlike the mb methods, this encodes the whole getEncoded() structure rather than the raw
        // key bytes, so keyAlgorithm, keyMultibase and the prefix flag have no effect here.
        if (privateKey == null) {
            return null;
        }

        // 使用 btEncode 进行 Base64 编码，不带多基前缀(multibase prefix)
        return DidMultiBaseUtil.btEncode(privateKey.getEncoded(), DidBaseType.BASE64);
    }

    /**
     * 从指定的密钥算法编码私钥
     * 带编码格式标识，也可选择是否携带多编码编码解码器前缀
     *
     * @return multibase格式的私钥
     */
    public String mbBase64PrivateKey() {
        // Checked first because getRawPrivateKeyBytes dereferences privateKey without checking it.
        if (privateKey == null) {
            return null;
        }

        // 获取原始私钥字节
        byte[] rawPrivateKey = getRawPrivateKeyBytes();
        // For algorithms without raw-key handling, getRawPrivateKeyBytes passes getEncoded()
        // through unchanged, so a null there surfaces here as a null result.
        if (rawPrivateKey == null) {
            return null;
        }

        // 使用 mbEncode 进行 Base64 编码
        byte[] valueToEncode;
        // For Ed25519 the true branch turns 32 raw bytes into 34 (0x80 0x26 followed by the key).
        // The false branch strips such a prefix if present. For RSA or EC, both helpers return the
        // bytes unchanged.
        if (includeMultiCodecPrefix) {
            valueToEncode = addMultiCodecPrefix(rawPrivateKey);
        } else {
            valueToEncode = removeMultiCodecPrefix(rawPrivateKey);
        }
        // mbEncode, unlike btEncode, adds the multibase identifier for Base64 to the output.
        return DidMultiBaseUtil.mbEncode(valueToEncode, DidBaseType.BASE64);
    }

    /**
     * 从指定的密钥算法编码私钥
     * 不带编码格式标识，也不带多编码编码解码器前缀
     *
     * @return Base58编码的私钥
     */
    public String base58PrivateKey() {
        // Same guard as base64PrivateKey. The full encoded structure is written without any
        // multibase identifier.
        if (privateKey == null) {
            return null;
        }
        return DidMultiBaseUtil.btEncode(privateKey.getEncoded(), DidBaseType.BASE58);
    }

    /**
     * 从指定的密钥算法编码私钥
     * 带编码格式标识，也可选择是否携带多编码编码解码器前缀
     *
     * @return multibase格式的私钥
     */
    public String mbBase58PrivateKey() {
        // Mirrors mbBase64PrivateKey step for step and differs only in the final base type.
        if (privateKey == null) {
            return null;
        }

        // 获取原始私钥字节
        byte[] rawPrivateKey = getRawPrivateKeyBytes();
        if (rawPrivateKey == null) {
            return null;
        }

        // 使用 mbEncode 进行 Base58 编码
        byte[] valueToEncode;
        if (includeMultiCodecPrefix) {
            valueToEncode = addMultiCodecPrefix(rawPrivateKey);
        } else {
            valueToEncode = removeMultiCodecPrefix(rawPrivateKey);
        }
        // Base58 with the multibase identifier prepended by mbEncode.
        return DidMultiBaseUtil.mbEncode(valueToEncode, DidBaseType.BASE58);
    }

    /**
     * 从指定的密钥算法编码私钥
     * 带编码格式标识，也可选择是否携带多编码编码解码器前缀
     *
     * @return multibase格式的私钥
     */
    public String mbPrivateKey() {
        // 根据密钥多基编码类型选择编码方式
        if (keyMultibase == DidKeyMultibase.BASE58) {
            // Only an explicit BASE58 reaches this branch.
            return mbBase58PrivateKey();
        } else {
            // 默认使用Base64编码
            return mbBase64PrivateKey();
        }
    }

    /**
     * 从指定的密钥算法编码私钥为JWK格式
     *
     * @return JWK格式的私钥（Map结构）
     */
    public Map<String, Object> jwkPrivateKey() {
        // Without a key nothing can be derived, so no partial map is built.
        if (privateKey == null) {
            return null;
        }

        // LinkedHashMap keeps insertion order, so a serialized JWK lists kty first, then the
        // branch members in the order written, and use last.
        Map<String, Object> jwk = new LinkedHashMap<>();
        // An algorithm matched by none of the branches below gets kty "OCT" and a map holding only
        // kty and use.
        jwk.put("kty", getKeyTypeForJwk());

        // 根据密钥算法处理
        if (keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            // EdDSA 密钥在 JWK 中使用 OKP (Octet Key Pair) 类型
            jwk.put("crv", keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519 ? "Ed25519" : "Ed448");
            // The public member is recomputed from the private scalar, because the PrivateKey
            // object does not expose it.
            jwk.put("x", base64UrlEncode(getRawPublicKeyBytes()));
            // d is the raw 32-byte (Ed25519) or 57-byte (Ed448) seed, unwrapped from PKCS#8 by
            // getRawPrivateKeyBytes.
            jwk.put("d", base64UrlEncode(getRawPrivateKeyBytes()));
            // alg comes from the enum's JWT name, not from a fixed string as in the X25519/X448
            // branch.
            jwk.put("alg", keyAlgorithm.getJwtName());
        } else  if (keyAlgorithm.isECDSASecp256k1() || keyAlgorithm.isNistECDSA()) {
            // ECDSA 密钥
            ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
            // 获取私钥的曲线参数信息
            // The cast above requires an ECPrivateKey and otherwise throws ClassCastException.
            // Algorithms outside the four named curves get crv "unknown".
            jwk.put("crv", getCurveNameForJwk());
            // S is written without its sign byte, left-padded to the curve's size (RFC 7518, 6.2.2.1).
            int size = (ecPrivateKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            // Worked sizes: P-256 has a 256-bit field, giving (256+7)/8 = 32 bytes; P-521 gives
            // (521+7)/8 = 66 bytes, so a short S is left-padded with zeros.
            jwk.put("d", base64UrlEncode(BigIntegers.asUnsignedByteArray(size, ecPrivateKey.getS())));
            // The public point 0x04 || x || y, each coordinate of the curve's size
            byte[] point = getRawPublicKeyBytes();
            // The uncompressed point is 1 + 2*size bytes. For P-256 it is 65 bytes: x is bytes 1
            // to 32 and y is bytes 33 to 64, with the leading 0x04 skipped.
            jwk.put("x", base64UrlEncode(Arrays.copyOfRange(point, 1, 1 + size)));
            // y takes everything after x, which relies on getEncoded(false) returning exactly two
            // coordinates of the same size.
            jwk.put("y", base64UrlEncode(Arrays.copyOfRange(point, 1 + size, point.length)));
            jwk.put("alg", keyAlgorithm.getJwtName());
        } else if (keyAlgorithm.isRSA()) {
            // RSA 密钥
            RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
            // toUnsignedByteArray drops the two's-complement sign byte that BigInteger adds when
            // the top bit is set, as JWK base64url integers must be unsigned.
            jwk.put("n", base64UrlEncode(toUnsignedByteArray(rsaPrivateKey.getModulus())));
            jwk.put("d", base64UrlEncode(toUnsignedByteArray(rsaPrivateKey.getPrivateExponent())));
            // Written before the CRT members, so a key that is not a CRT key ends up with n, d and
            // alg but no e.
            jwk.put("alg", keyAlgorithm.getJwtName());

            // CRT 私钥额外写入公钥指数及 CRT 参数
            if (rsaPrivateKey instanceof RSAPrivateCrtKey) {
                // Only a CRT key exposes the public exponent and the prime factors, so all six
                // extra members come together or not at all.
                RSAPrivateCrtKey rsaCrtKey = (RSAPrivateCrtKey) rsaPrivateKey;
                jwk.put("e", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getPublicExponent())));
                // 添加私钥参数
                jwk.put("p", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getPrimeP())));
                jwk.put("q", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getPrimeQ())));
                // dp and dq are d mod (p-1) and d mod (q-1). qi is the inverse of q mod p, as
                // returned by getCrtCoefficient.
                jwk.put("dp", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getPrimeExponentP())));
                jwk.put("dq", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getPrimeExponentQ())));
                jwk.put("qi", base64UrlEncode(toUnsignedByteArray(rsaCrtKey.getCrtCoefficient())));
            }
        } else if (keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) {
            // X25519/X448 密钥在 JWK 中使用 OKP (Octet Key Pair) 类型
            jwk.put("crv", keyAlgorithm == CryptographicAlgorithm.ECDH_X25519 ? "X25519" : "X448");
            // Derived the same way as the EdDSA branch, from the unwrapped 32-byte (X25519) or
            // 56-byte (X448) private key.
            jwk.put("x", base64UrlEncode(getRawPublicKeyBytes()));
            jwk.put("d", base64UrlEncode(getRawPrivateKeyBytes()));
            // A fixed key-agreement algorithm name instead of getJwtName.
            jwk.put("alg", "ECDH-ES"); // X25519/X448用于密钥协商
        }

        // 添加用途：X25519/X448 用于加密（密钥协商），其余用于签名
        jwk.put("use", keyAlgorithm.isKeyAgreement() ? "enc" : "sig");

        // Before this return, use is set from isKeyAgreement: enc for key agreement, sig
        // otherwise.
        return jwk;
    }

    /**
     * 从指定的密钥算法编码私钥（PEM格式）
     *
     * @return PEM格式的私钥
     */
    public String pemPrivateKey() {
        // Same null contract as the other output methods.
        if (privateKey == null) {
            return null;
        }

        // Every branch of getPemTypeForPrivateKey returns the same label, so the armor text does
        // not depend on keyAlgorithm.
        String type = getPemTypeForPrivateKey();
        // The MIME encoder breaks the body every 64 characters using the platform line separator,
        // while the armor lines in the next statement are joined with \n.
        String base64 = Base64.getMimeEncoder(64, System.lineSeparator().getBytes())
                              .encodeToString(privateKey.getEncoded());

        // No trailing newline follows the END line.
        return "-----BEGIN " + type + "-----" + "\n" + base64 + "\n" + "-----END " + type + "-----";
    }

    /**
     * 为数组添加多编码编码解码器前缀
     */
    private byte[] addMultiCodecPrefix(byte[] data) {
        // Null passes through so the caller's null flows on to mbEncode unchanged.
        if (data == null) {
            return null;
        }

        // 获取相应密钥类型的前缀
        byte[] prefix = getMultiCodecPrefix();
        // RSA and EC algorithms have no prefix, so their bytes are returned as they are.
        if (prefix == null) {
            // 如果前缀为空，则返回原始数据
            return data;
        }

        // 检查是否已经包含前缀（通过比较长度和前缀字节）
        if (data.length == prefix.length + getRawKeyLength() &&
                    data[0] == prefix[0] && data[1] == prefix[1]) {
            // 看起来已经包含前缀，直接返回
            return data;
        }

        // 添加前缀
        byte[] newData = new byte[prefix.length + data.length];
        // Reached only when the bytes don't already look prefixed, which prevents a double prefix.
        // For example, a 32-byte X25519 key becomes 34 bytes: 0x82 0x26 and then the key at offset
        // 2.
        System.arraycopy(prefix, 0, newData, 0, prefix.length);
        System.arraycopy(data, 0, newData, prefix.length, data.length);
        return newData;
    }

    /**
     * 去除密钥字节数组中的多编码解码器前缀
     */
    private byte[] removeMultiCodecPrefix(byte[] rawKeyBytes) {
        // Null passes through unchanged.
        if (rawKeyBytes == null) {
            return null;
        }

        // 获取对应密钥类型的前缀
        byte[] prefix = getMultiCodecPrefix();
        // Algorithms with no prefix have nothing to strip.
        if (prefix == null) {
            // 如果前缀为空，返回原始密钥字节
            return rawKeyBytes;
        }

        // 检查是否包含前缀
        if (rawKeyBytes.length == prefix.length + getRawKeyLength() &&
                    rawKeyBytes[0] == prefix[0] && rawKeyBytes[1] == prefix[1]) {
            // 去除前缀，返回原始密钥字节
            byte[] cleanKey = new byte[getRawKeyLength()];
            // Both the length and the two prefix bytes must match. For example, a 59-byte Ed448
            // input beginning 0x91 0x26 yields the 57 bytes that follow.
            System.arraycopy(rawKeyBytes, prefix.length, cleanKey, 0, getRawKeyLength());
            return cleanKey;
        }

        // 如果没有前缀，返回原始密钥字节
        return rawKeyBytes;
    }

    /**
     * 获取对应密钥类型的原始密钥长度
     */
    private int getRawKeyLength() {
        // 根据密钥类型返回原始密钥长度
        // Ed25519/X25519: 32字节
        // Ed448: 57字节
        // X448: 56字节
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519 || keyAlgorithm == CryptographicAlgorithm.ECDH_X25519) {
            // These lengths must agree with the length checks in getRawPrivateKeyBytes, or
            // prefixed input would not be recognised.
            return 32;
        } else if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            return 57;
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDH_X448) {
            // X448 is 56 bytes, one less than Ed448's 57, so the two cannot share a length check.
            return 56;
        } else {
            // 对于其他类型或默认情况，返回-1表示未知
            return -1;
        }
    }

    /**
     * 获取对应密钥类型的多编码编码解码器前缀
     */
    private byte[] getMultiCodecPrefix() {
        // 根据明确指定的密钥算法确定前缀
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            // The prefixes are multicodec codes written as unsigned varints. For example, 0x1300
            // has low seven bits 0x00, and with the continuation bit set that gives 0x80. The
            // remaining 0x1300 >> 7 is 0x26. The other three differ only in the low bits.
            return ED25519_PRIVATE_KEY_PREFIX;
        } else if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            return ED448_PRIVATE_KEY_PREFIX;
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDH_X25519) {
            return X25519_PRIVATE_KEY_PREFIX;
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDH_X448) {
            return X448_PRIVATE_KEY_PREFIX;
        }

        // 其他密钥类型（如RSA、ECDSA）不需要多编码编码解码器前缀
        return null;
    }

    /**
     * 获取私钥的原始字节（原始密钥字节，不包含编码格式标识）
     */
    private byte[] getRawPrivateKeyBytes() {
        // Every raw path starts from getEncoded(), which is PKCS#8 DER for JDK and BouncyCastle
        // keys. Ed25519, Ed448, X25519 and X448 first try to unwrap PKCS#8, then accept a bare raw
        // key, then a key with the two-byte prefix. Input that matches none of these is returned
        // whole by the final return.
        byte[] encoded = privateKey.getEncoded();

        // X25519/X448 的 PKCS#8 格式先解出原始私钥，再按下面的长度处理
        if ((keyAlgorithm == CryptographicAlgorithm.ECDH_X25519 || keyAlgorithm == CryptographicAlgorithm.ECDH_X448)
                && encoded.length > 0 && encoded[0] == 0x30) {
            // The inner CurvePrivateKey is an OCTET STRING nested inside the PKCS#8 privateKey
            // field, so two layers are unwrapped before the raw-length checks below.
            try {
                encoded = org.bouncycastle.asn1.ASN1OctetString.getInstance(
                        org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded).parsePrivateKey()).getOctets();
            } catch (Exception e) {
                // On failure encoded keeps the DER bytes. Their length won't match the raw lengths
                // below, so the DER is returned whole.
                log.warn("Failed to extract raw {} private key from PKCS#8: {}", keyAlgorithm, e.getMessage());
            }
        }

        // 根据密钥类型处理
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            // 对于 Ed25519，需要从 PKCS#8 格式中提取原始私钥密钥字节
            if (encoded.length > 0 && encoded[0] == 0x30) { // PKCS#8格式
                // Ed25519 unwraps here instead of in the shared block above, and accepts the
                // result only if it is exactly 32 bytes.
                try {
                    // 使用BouncyCastle解析PKCS#8格式
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo privateKeyInfo = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded);
                    org.bouncycastle.asn1.ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                    org.bouncycastle.asn1.ASN1OctetString octetString = org.bouncycastle.asn1.ASN1OctetString.getInstance(privateKeyEncodable);
                    byte[] rawKey = octetString.getOctets();
                    // An inner value of any other length falls through to the raw and prefixed
                    // checks below, which run on the still-wrapped bytes.
                    if (rawKey.length == 32) {
                        return rawKey;
                    }
                } catch (Exception e) {
                    // 如果解析失败，记录日志并继续使用原始密钥字节
                    log.warn("Failed to extract raw Ed25519 private key from PKCS#8: {}", e.getMessage());
                }
            }

            // 如果已经是原始密钥字节格式，直接返回
            if (encoded.length == 32) {
                // Reached when getEncoded() already holds a bare 32-byte key and not DER.
                return encoded;
            }

            // 如果是带多编码编码解码器前缀的格式，去除前缀
            if (encoded.length == 34 && encoded[0] == ED25519_PRIVATE_KEY_PREFIX[0] && encoded[1] == ED25519_PRIVATE_KEY_PREFIX[1]) {
                // Strips the two-byte varint prefix, keeping bytes 2 to 33.
                byte[] rawKey = new byte[32];
                System.arraycopy(encoded, 2, rawKey, 0, 32);
                return rawKey;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            // 对于 Ed448，需要从 PKCS#8 格式中提取原始私钥密钥字节
            if (encoded.length > 0 && encoded[0] == 0x30) { // PKCS#8格式
                // Same unwrapping as Ed25519, with 57 as the accepted length.
                try {
                    // 使用BouncyCastle解析PKCS#8格式
                    org.bouncycastle.asn1.pkcs.PrivateKeyInfo privateKeyInfo = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(encoded);
                    org.bouncycastle.asn1.ASN1Encodable privateKeyEncodable = privateKeyInfo.parsePrivateKey();
                    org.bouncycastle.asn1.ASN1OctetString octetString = org.bouncycastle.asn1.ASN1OctetString.getInstance(privateKeyEncodable);
                    byte[] rawKey = octetString.getOctets();
                    if (rawKey.length == 57) {
                        return rawKey;
                    }
                } catch (Exception e) {
                    // 如果解析失败，记录日志并继续使用原始密钥字节
                    log.warn("Failed to extract raw Ed448 private key from PKCS#8: {}", e.getMessage());
                }
            }

            // 如果已经是原始密钥字节格式，直接返回
            if (encoded.length == 57) {
                // A bare 57-byte Ed448 key is returned as it is.
                return encoded;
            }

            // 如果是带多编码编码解码器前缀的格式，去除前缀
            if (encoded.length == 59 && encoded[0] == ED448_PRIVATE_KEY_PREFIX[0] && encoded[1] == ED448_PRIVATE_KEY_PREFIX[1]) {
                // Strips the prefix, keeping bytes 2 to 58.
                byte[] rawKey = new byte[57];
                System.arraycopy(encoded, 2, rawKey, 0, 57);
                return rawKey;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDH_X25519) {
            // 如果已经是原始密钥字节格式，直接返回
            if (encoded.length == 32) {
                // Here encoded may already hold the key unwrapped by the shared block above.
                return encoded;
            }

            // 如果是带多编码编码解码器前缀的格式，去除前缀
            if (encoded.length == 34 && encoded[0] == X25519_PRIVATE_KEY_PREFIX[0] && encoded[1] == X25519_PRIVATE_KEY_PREFIX[1]) {
                // Keeps the 32 bytes after the 0x82 0x26 prefix.
                byte[] rawKey = new byte[32];
                System.arraycopy(encoded, 2, rawKey, 0, 32);
                return rawKey;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDH_X448) {
            // 1. 如果已经是原始密钥字节格式（56字节），直接返回
            if (encoded.length == 56) {
                // X448 likewise may have been unwrapped above.
                return encoded;
            }

            // 2. 如果是带多编码编码解码器前缀的格式，去除前缀
            if (encoded.length == 58 && encoded[0] == X448_PRIVATE_KEY_PREFIX[0] && encoded[1] == X448_PRIVATE_KEY_PREFIX[1]) {
                // Keeps the 56 bytes after the 0x92 0x26 prefix.
                byte[] rawKey = new byte[56];
                System.arraycopy(encoded, 2, rawKey, 0, 56);
                return rawKey;
            }
        }

        // 对于其他情况（如RSA），直接返回编码字节
        return encoded;
    }

    /**
     * 由私钥计算公钥的原始字节（JWK 的公钥成员）：EC 为未压缩点 0x04 || x || y，其余为原始公钥
     */
    private byte[] getRawPublicKeyBytes() {
        // The EC public point is Q = G·S on the key's own curve. EC5Util converts the JCA
        // parameters into a BouncyCastle curve so the multiplication can run there.
        if (keyAlgorithm.isECDSASecp256k1() || keyAlgorithm.isNistECDSA()) {
            ECPrivateKey ecPrivateKey = (ECPrivateKey) privateKey;
            // getEncoded(false) yields the uncompressed 0x04 || x || y form that jwkPrivateKey
            // slices by coordinate size.
            return EC5Util.convertSpec(ecPrivateKey.getParams()).getG().multiply(ecPrivateKey.getS()).getEncoded(false);
        }
        // The OKP parameter classes need the raw key, not PKCS#8, so the unwrapped bytes are
        // passed.
        byte[] rawPrivateKey = getRawPrivateKeyBytes();
        switch (keyAlgorithm) {
            case EdDSA_Ed25519:
                return new Ed25519PrivateKeyParameters(rawPrivateKey).generatePublicKey().getEncoded();
            case EdDSA_Ed448:
                return new Ed448PrivateKeyParameters(rawPrivateKey).generatePublicKey().getEncoded();
            case ECDH_X25519:
                return new X25519PrivateKeyParameters(rawPrivateKey).generatePublicKey().getEncoded();
            default:
                // The default branch treats any algorithm not named above as X448.
                return new X448PrivateKeyParameters(rawPrivateKey).generatePublicKey().getEncoded();
        }
    }

    /**
     * 将BigInteger转换为无符号字节数组
     */
    private byte[] toUnsignedByteArray(BigInteger bigInt) {
        // toByteArray gives the minimal two's-complement form. For example, 255 gives {0x00,
        // 0xFF}, which becomes {0xFF}. Zero gives {0x00}, which becomes an empty array.
        byte[] bytes = bigInt.toByteArray();
        // 移除可能的前导零字节（符号位）
        if (bytes[0] == 0) {
            byte[] newBytes = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, newBytes, 0, newBytes.length);
            return newBytes;
        }
        return bytes;
    }

    /**
     * Base64 URL Safe 编码（无填充）用于 JWK 格式
     */
    private String base64UrlEncode(byte[] data) {
        // Null input gives null, so the JWK entry holds a null value.
        if (data == null) return null;
        // Uses the URL-safe alphabet ('-' and '_') without '=' padding, the form JWK members use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    /**
     * 获取 JWK 格式的密钥类型字符串
     */
    private String getKeyTypeForJwk() {
        // The OKP results match the branches in jwkPrivateKey, which write crv, x and d for these
        // algorithms.
        if (keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            return "OKP";
        } else if (keyAlgorithm.isECDSASecp256k1() || keyAlgorithm.isNistECDSA()) {
            return "EC";
        } else if (keyAlgorithm.isRSA()) {
            return "RSA";
        } else if (keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) {
            return "OKP";
        } else {
            // No branch in jwkPrivateKey handles this case, so such a JWK carries only kty and
            // use.
            return "OCT"; // 其他类型
        }
    }

    /**
     * 获取 JWK 格式的曲线名称
     */
    private String getCurveNameForJwk() {
        // Only these four curves have names here, matching the EC branch of jwkPrivateKey.
        switch (keyAlgorithm) {
            case ECDSA_Secp256r1:  // P-256曲线
                return "P-256";
            case ECDSA_Secp384r1:  // P-384曲线
                return "P-384";
            case ECDSA_Secp521r1:  // P-521曲线
                return "P-521";
            case ECDSA_Secp256k1:  // secp256k1曲线
                return "secp256k1";
            default:
                // Any other algorithm that reaches the EC branch is written with crv "unknown".
                return "unknown";
        }
    }

    /**
     * 获取 PEM 格式的私钥类型字符串
     */
    private String getPemTypeForPrivateKey() {
        // All three branches return the same label, the one for an unencrypted PKCS#8 body.
        if (keyAlgorithm.isRSA()) {
            return "PRIVATE KEY";
        } else if (keyAlgorithm.isEC() || keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            return "PRIVATE KEY";
        } else {
            return "PRIVATE KEY";
        }
    }
}
