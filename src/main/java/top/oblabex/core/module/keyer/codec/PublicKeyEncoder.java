package top.oblabex.core.module.keyer.codec;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECPoint;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.BigIntegers;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.model.DidMultiCodec;
import top.oblabex.api.util.DidMultiBaseUtil;
import top.oblabex.api.util.DidMultiCodecUtil;

/**
 * Holds one public key, its algorithm, and the preferred multibase. Every output method returns
 * null when publicKey is null. keyAlgorithm must be set before calling the JWK, PEM or multicodec
 * methods.
 */
@Slf4j
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class PublicKeyEncoder {

    private PublicKey publicKey;

    private CryptographicAlgorithm keyAlgorithm;

    private DidKeyMultibase keyMultibase;

    /**
     * Get Base64 encoded public key
     */
    public String base64PublicKey() {

        if (publicKey == null) {
            return null;
        }

        byte[] encoded = publicKey.getEncoded();

        // Handle Ed25519 raw 32-byte format
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            // An Ed25519 X.509 encoding is a 12-byte header followed by the 32-byte key, 44 bytes
            // in all, so the last 32 bytes are the raw key. An encoding shorter than 32 bytes is
            // passed on unchanged.
            if (encoded.length >= 32) {
                byte[] rawBytes = new byte[32];
                System.arraycopy(encoded, encoded.length - 32, rawBytes, 0, 32);
                encoded = rawBytes;
            }
        }
        return DidMultiBaseUtil.btEncode(encoded, DidBaseType.BASE64);
    }

    /**
     * Get multicodec encoded Base64 public key
     */
    public String mbMcBase64PublicKey() {

        if (publicKey == null) {
            return null;
        }

        byte[] rawKeyBytes = extractRawPublicKeyBytes(publicKey.getEncoded());

        // Handle Ed25519 raw 32-byte format
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            if (rawKeyBytes.length >= 32) {
                byte[] rawBytes = new byte[32];
                System.arraycopy(rawKeyBytes, rawKeyBytes.length - 32, rawBytes, 0, 32);
                rawKeyBytes = rawBytes;
            }
        }

        DidMultiCodec multiCodec = DidMultiCodecUtil.encode(rawKeyBytes, keyAlgorithm);
        rawKeyBytes = multiCodec.getMcKeyBytes();
        return DidMultiBaseUtil.mbEncode(rawKeyBytes, DidBaseType.BASE64);
    }

    /**
     * Get Base58 encoded public key
     */
    public String base58PublicKey() {

        if (publicKey == null) {
            return null;
        }

        byte[] encoded = publicKey.getEncoded();

        // Handle Ed25519 raw 32-byte format
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            if (encoded.length >= 32) {
                byte[] rawBytes = new byte[32];
                System.arraycopy(encoded, encoded.length - 32, rawBytes, 0, 32);
                encoded = rawBytes;
            }
        }
        return DidMultiBaseUtil.btEncode(encoded, DidBaseType.BASE58);
    }

    /**
     * Get multicodec encoded Base58 public key
     */
    public String mbMcBase58PublicKey() {

        if (publicKey == null) {
            return null;
        }

        byte[] rawKeyBytes = publicKey.getEncoded();

        // For different algorithms, raw key byte handling needs to differ,
        // especially for X.509 format (SPKI)
        rawKeyBytes = extractRawPublicKeyBytes(rawKeyBytes);

        DidMultiCodec multiCodec = DidMultiCodecUtil.encode(rawKeyBytes, keyAlgorithm);
        rawKeyBytes = multiCodec.getMcKeyBytes();
        return DidMultiBaseUtil.mbEncode(rawKeyBytes, DidBaseType.BASE58);
    }

    /**
     * Select encoding method based on configuration:
     * - If keyMultibase is BASE58, return multibase BASE58 string (with multicodec prefix)
     * - Otherwise fall back to BASE64 multibase representation
     */
    public String mbMcPublicKey() {

        // Any value other than BASE58, including null, selects the Base64 form.
        if (keyMultibase == DidKeyMultibase.BASE58) {
            return mbMcBase58PublicKey();
        } else {
            return mbMcBase64PublicKey();
        }
    }

    /**
     * Generate JWK format (JSON Web Key)
     */
    public Map<String, Object> jwkPublicKey() {

        if (publicKey == null) {
            return null;
        }

        Map<String, Object> jwk = new LinkedHashMap<>();
        // The null check above covers only publicKey. A null keyAlgorithm throws here.
        jwk.put("kty", getKeyTypeForJwk());

        if (keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            jwk.put("crv", keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519 ? "Ed25519" : "Ed448");
            jwk.put("x", base64UrlEncode(getRawPublicKeyBytes()));
            jwk.put("alg", keyAlgorithm.getJwtName());

        } else if (keyAlgorithm.isECDSASecp256k1() || keyAlgorithm.isNistECDSA()) {
            // The cast assumes the key object matches keyAlgorithm. Otherwise it throws
            // ClassCastException.
            ECPublicKey ecKey = (ECPublicKey) publicKey;
            ECPoint point = ecKey.getW();

            jwk.put("crv", getCurveNameForJwk());
            // x and y keep the curve's full coordinate size (RFC 7518, 6.2.1.2)
            int size = (ecKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
            jwk.put("x", base64UrlEncode(BigIntegers.asUnsignedByteArray(size, point.getAffineX())));
            jwk.put("y", base64UrlEncode(BigIntegers.asUnsignedByteArray(size, point.getAffineY())));
            jwk.put("alg", keyAlgorithm.getJwtName());

        } else if (keyAlgorithm.isRSA()) {
            RSAPublicKey rsaKey = (RSAPublicKey) publicKey;
            jwk.put("n", base64UrlEncode(toUnsignedByteArray(rsaKey.getModulus())));
            jwk.put("e", base64UrlEncode(toUnsignedByteArray(rsaKey.getPublicExponent())));
            jwk.put("alg", keyAlgorithm.getJwtName());

        } else if (keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) {
            // X25519 / X448 keys (for key agreement)
            jwk.put("crv", keyAlgorithm == CryptographicAlgorithm.ECDH_X25519 ? "X25519" : "X448");
            jwk.put("x", base64UrlEncode(getRawPublicKeyBytes()));
            // X25519 and X448 always get "ECDH-ES" instead of the algorithm's JWT name.
            jwk.put("alg", "ECDH-ES");
        }

        // An algorithm matching no branch yields a map holding only "kty".
        return jwk;
    }

    /**
     * Generate PEM format
     */
    public String pemPublicKey() {

        if (publicKey == null) {
            return null;
        }
        String pemType = getPemTypeForPublicKey();
        // Body lines are 64 characters joined by the platform line separator, while the BEGIN and
        // END lines below are joined with "\n". No newline follows the END line.
        String base64Encoded = Base64.getMimeEncoder(64, System.lineSeparator().getBytes())
                .encodeToString(publicKey.getEncoded());

        return "-----BEGIN " + pemType + "-----\n" + base64Encoded + "\n-----END " + pemType + "-----";
    }

    /**
     * Extract raw public key bytes (without DER encoding)
     */
    private byte[] extractRawPublicKeyBytes(byte[] encoded) {
        // If already raw EC point or Ed25519 32 bytes, return directly
        if (keyAlgorithm == CryptographicAlgorithm.ECDSA_Secp384r1) {
            // secp384r1 uncompressed point 0x04 + 48 bytes(x) + 48 bytes(y) = 97
            byte[] raw = extractRawECPublicKey(encoded, 97);
            // A null result falls through to the final return of the unmodified encoding.
            if (raw != null) {
                return raw;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDSA_Secp256k1) {
            // secp256k1 raw point length 65
            byte[] raw = extractRawECPublicKey(encoded, 65);
            if (raw != null) {
                return raw;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDSA_Secp256r1) {
            // P-256 raw point length 65
            byte[] raw = extractRawECPublicKey(encoded, 65);
            if (raw != null) {
                return raw;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.ECDSA_Secp521r1) {
            // secp521r1 uncompressed point 0x04 + 66 bytes(x) + 66 bytes(y) = 133
            byte[] raw = extractRawECPublicKey(encoded, 133);
            if (raw != null) {
                return raw;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519) {
            // If length is 32, assume already raw; if 44 bytes, assume X.509 DER and take trailing 32 bytes
            if (encoded.length == 44 && encoded[0] == 0x30) {
                byte[] raw = new byte[32];
                System.arraycopy(encoded, encoded.length - 32, raw, 0, 32);
                return raw;
            } else if (encoded.length == 32) {
                return encoded;
            }
        } else if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            // Ed448 raw key length is 57 bytes; if longer, attempt to extract.
            byte[] raw = extractRawEd448PublicKey(encoded);
            if (raw != null && raw.length == 57) {
                return raw;
            }
        } else if ((keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) && encoded.length > 0 && encoded[0] == 0x30) {
            // X25519 / X448 X.509: the raw 32 / 56 bytes are the SPKI's key data
            return SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getOctets();
        }
        // Fallback: return original bytes (RSA keeps its X.509 form)
        return encoded;
    }

    /**
     * Get raw public key bytes (without X.509 encoding)
     */
    private byte[] getRawPublicKeyBytes() {

        byte[] encoded = publicKey.getEncoded();

        // For Ed25519 X.509 format
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed25519 && encoded.length == 44 && encoded[0] == 0x30) {
            // Ed25519 X.509 header is typically 12 bytes, followed by 32-byte raw public key
            byte[] rawKey = new byte[32];
            System.arraycopy(encoded, encoded.length - 32, rawKey, 0, 32);
            return rawKey;
        }

        // For X25519 / X448 X.509 format: the raw 32 / 56 bytes are the SPKI's key data
        if ((keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) && encoded.length > 0 && encoded[0] == 0x30) {
            return SubjectPublicKeyInfo.getInstance(encoded).getPublicKeyData().getOctets();
        }

        // For Ed448: try to extract raw 57 bytes from SPKI or multicodec-wrapped encoding
        if (keyAlgorithm == CryptographicAlgorithm.EdDSA_Ed448) {
            byte[] raw = extractRawEd448PublicKey(encoded);
            if (raw != null && raw.length == 57) {
                return raw;
            }
            // fallback to original encoding if extraction failed
        }

        return encoded;
    }

    /**
     * Extract raw point from ECC X.509 encoding
     */
    private byte[] extractRawECPublicKey(byte[] x509Bytes, int expectedLength) {

        if (x509Bytes == null || x509Bytes.length == 0) {
            return null;
        }

        // If input already raw point (starts with 0x04/0x02/0x03), return directly
        if (x509Bytes.length == expectedLength && (x509Bytes[0] == 0x04 || x509Bytes[0] == 0x02 || x509Bytes[0] == 0x03)) {
            return x509Bytes;
        }

        // Try to parse as X.509 SubjectPublicKeyInfo using BouncyCastle
        try {
            SubjectPublicKeyInfo si = SubjectPublicKeyInfo.getInstance(x509Bytes);
            // For an EC SPKI, these octets are normally the encoded point itself, which the next
            // check matches.
            byte[] keyData = si.getPublicKeyData().getOctets();

            // Check if key data is already the expected length
            if (keyData.length == expectedLength && keyData[0] == 0x04) {
                return keyData;
            }

            // If key data length is larger, try to find the EC point within
            for (int i = 0; i <= keyData.length - expectedLength; i++) {
                if (keyData[i] == 0x04) {
                    // Found potential EC point start

                    byte[] candidate = new byte[expectedLength];
                    System.arraycopy(keyData, i, candidate, 0, expectedLength);
                    log.debug("Found EC point at offset {} with length {}", i, expectedLength);
                    return candidate;
                }
            }

            return null;
        } catch (Exception e) {
            log.debug("Failed to parse SubjectPublicKeyInfo: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Extract raw public key from Ed448 encoding (handle both SPKI and multicodec formats)
     */
    private byte[] extractRawEd448PublicKey(byte[] x509Bytes) {

        if (x509Bytes == null || x509Bytes.length == 0) {
            return null;
        }

        // Probably already raw 57 bytes
        if (x509Bytes.length == 57) {
            log.debug("Ed448 public key is already raw 57 bytes");
            return x509Bytes;
        }

        // Check if it's multicodec format: starts with 0xed 0x03 followed by 57 bytes
        // Multicodec format: 0xed 0x03 <57 bytes key>, total 59 bytes
        if (x509Bytes.length == 59 && x509Bytes[0] == (byte) 0xed && x509Bytes[1] == (byte) 0x03) {
            // Extract 57-byte key - skip the two prefix bytes (0xed 0x03)
            byte[] raw = new byte[57];
            System.arraycopy(x509Bytes, 2, raw, 0, 57);
            log.debug("Extracted Ed448 raw key from multicodec format");
            return raw;
        }

        // Try SubjectPublicKeyInfo
        try {
            // Reached only for inputs that are neither 57-byte raw nor 59-byte prefixed forms.
            SubjectPublicKeyInfo si = SubjectPublicKeyInfo.getInstance(x509Bytes);
            byte[] keyData = si.getPublicKeyData().getOctets();
            log.debug("Extracted Ed448 key data from X.509, length: {}", keyData.length);

            // Check if keyData is in multicodec format
            if (keyData.length == 59 && keyData[0] == (byte) 0xed && keyData[1] == (byte) 0x03) {
                byte[] raw = new byte[57];
                System.arraycopy(keyData, 2, raw, 0, 57);
                return raw;
            }

            // If keyData length is exactly 57 bytes, assume it's raw
            if (keyData.length == 57) {
                return keyData;
            }

            // Otherwise, not supported by this fallback
            return null;
        } catch (Exception e) {
            log.debug("Failed to parse SubjectPublicKeyInfo: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Convert BigInteger to unsigned byte array (remove possible sign byte)
     */
    private byte[] toUnsignedByteArray(BigInteger value) {
        // toByteArray is two's complement, so a positive value whose top bit is set gains a
        // leading 0x00. For example, 2^255 gives 33 bytes, which become 32 after stripping. Zero
        // gives {0}, which becomes an empty array. Leading zero bytes of the value itself are not
        // restored, which suits the RSA members.
        byte[] bytes = value.toByteArray();
        // Remove possible leading sign byte
        if (bytes[0] == 0) {
            byte[] tmp = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, tmp, 0, tmp.length);
            return tmp;
        }
        return bytes;
    }

    /**
     * Base64 URL-safe encoding without padding
     */
    private String base64UrlEncode(byte[] bytes) {

        if (bytes == null) {
            return null;
        }

        // Uses the URL-safe alphabet ('-' and '_') with no '=' padding.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Get key type for JWK
     */
    private String getKeyTypeForJwk() {

        if (keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            return "OKP";
        }
        if (keyAlgorithm.isECDSASecp256k1() || keyAlgorithm.isNistECDSA()) {
            return "EC";
        }
        if (keyAlgorithm.isRSA()) {
            return "RSA";
        }
        if (keyAlgorithm.isECDHX25519() || keyAlgorithm.isECDHX448()) {
            // Key-agreement keys share the OKP type with EdDSA keys. Only "crv" and "alg" tell
            // them apart.
            return "OKP"; // X25519/X448 also use OKP key type
        }
        // Reached for any algorithm matched by none of the checks above.
        return "OCT";
    }

    /**
     * Get curve name for JWK
     */
    private String getCurveNameForJwk() {
        return switch (keyAlgorithm) {
            case ECDSA_Secp256k1 -> "secp256k1";
            case ECDSA_Secp256r1 -> "P-256";
            case ECDSA_Secp384r1 -> "P-384";
            case ECDSA_Secp521r1 -> "P-521";
            // Any EC algorithm not listed here gets "unknown" as its JWK curve name.
            default -> "unknown";
        };
    }

    /**
     * Get key type for PEM
     */
    private String getPemTypeForPublicKey() {

        // Every branch returns the same label because the PEM body is always
        // publicKey.getEncoded(), whatever the algorithm.
        if (keyAlgorithm.isRSA()) {
            return "PUBLIC KEY";
        }
        if (keyAlgorithm.isEC() || keyAlgorithm.isEdDSAEd25519() || keyAlgorithm.isEdDSAEd448()) {
            return "PUBLIC KEY";
        }
        return "PUBLIC KEY";
    }
}
