/*
 * Converts public keys to and from their multicodec form, where an unsigned-varint code naming the
 * key type comes before the raw key bytes. encode looks up the algorithm's code and writes it
 * seven bits per byte, low bits first. decode reads bytes until one lacks the high bit, then maps
 * the code back to an algorithm. Both return a DidMultiCodec with the prefixed and the bare bytes,
 * and both throw DidIllegalArgumentException when no mapping exists.
 */
package top.oblabex.api.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.model.DidMultiCodec;

/**
 * Multicodec prefixing of public keys: an unsigned-varint key-type code before the key bytes.
 */
public final class DidMultiCodecUtil {

    /**
     * codeOf and algorithmOf must stay in step with these codes for encode and decode to
     * round-trip.
     */
    private static final int ED25519_PUB = 0xed;
    private static final int SECP256K1_PUB = 0xe7;
    private static final int X25519_PUB = 0xec;
    private static final int P256_PUB = 0x1200;
    private static final int P384_PUB = 0x1201;
    private static final int P521_PUB = 0x1202;
    private static final int ED448_PUB = 0x1203;
    private static final int X448_PUB = 0x1204;
    private static final int RSA_PUB = 0x1205;

    private DidMultiCodecUtil() {
    }

    /**
     * Prefixes the key bytes with the multicodec code of the algorithm.
     *
     * @throws DidIllegalArgumentException when the algorithm has no multicodec code
     */
    public static DidMultiCodec encode(byte[] keyBytes, CryptographicAlgorithm keyAlgorithm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int code = codeOf(keyAlgorithm);
        // Each pass writes the low seven bits with the continuation bit 0x80 set, then shifts them
        // off; for P-256, 0x1200 writes 0x80 and leaves 0x24, which ends the loop.
        while ((code & ~0x7f) != 0) {
            out.write((code & 0x7f) | 0x80);
            code >>>= 7;
        }
        // The final byte has its high bit clear, so Ed25519's 0xed is written as 0xed 0x01.
        out.write(code);
        out.writeBytes(keyBytes);
        return DidMultiCodec.builder()
                .mcKeyBytes(out.toByteArray())
                .rawKeyBytes(keyBytes)
                .keyAlgorithm(keyAlgorithm)
                .build();
    }

    /**
     * Reads the multicodec code at the start of the bytes and splits off the key.
     *
     * @throws DidIllegalArgumentException on a truncated varint or an unknown code
     */
    public static DidMultiCodec decode(byte[] mcKeyBytes) {
        int code = 0;
        int shift = 0;
        int index = 0;
        while (true) {
            // Fails when the bytes run out before a byte with the high bit clear, or after five
            // continuation bytes, so a malformed prefix throws instead of reading on.
            if (index >= mcKeyBytes.length || shift > 28) {
                throw new DidIllegalArgumentException("Invalid multicodec varint prefix!");
            }
            int b = mcKeyBytes[index++] & 0xff;
            // For the bytes 0x80 0x24, the first adds 0 and the second adds 0x24 << 7, giving
            // 0x1200 and leaving index at 2, where the key starts.
            code |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                break;
            }
            shift += 7;
        }
        // mcKeyBytes keeps the given array, while rawKeyBytes is a new copy of the bytes after the
        // prefix.
        return DidMultiCodec.builder()
                .mcKeyBytes(mcKeyBytes)
                .rawKeyBytes(Arrays.copyOfRange(mcKeyBytes, index, mcKeyBytes.length))
                .keyAlgorithm(algorithmOf(code))
                .build();
    }

    private static int codeOf(CryptographicAlgorithm keyAlgorithm) {
        if (keyAlgorithm != null) {
            switch (keyAlgorithm) {
                case EdDSA_Ed25519: return ED25519_PUB;
                case ECDSA_Secp256k1: return SECP256K1_PUB;
                case ECDH_X25519: return X25519_PUB;
                case ECDSA_Secp256r1: return P256_PUB;
                case ECDSA_Secp384r1: return P384_PUB;
                case ECDSA_Secp521r1: return P521_PUB;
                case EdDSA_Ed448: return ED448_PUB;
                case ECDH_X448: return X448_PUB;
                // All four RSA schemes share one code, so encoding RS384 and decoding the result
                // yields RS256.
                case RS256:
                case RS256PSS:
                case RS384:
                case RS512: return RSA_PUB;
                default: break;
            }
        }
        throw new DidIllegalArgumentException("No multicodec code for the algorithm: " + keyAlgorithm);
    }

    private static CryptographicAlgorithm algorithmOf(int code) {
        switch (code) {
            case ED25519_PUB: return CryptographicAlgorithm.EdDSA_Ed25519;
            case SECP256K1_PUB: return CryptographicAlgorithm.ECDSA_Secp256k1;
            case X25519_PUB: return CryptographicAlgorithm.ECDH_X25519;
            case P256_PUB: return CryptographicAlgorithm.ECDSA_Secp256r1;
            case P384_PUB: return CryptographicAlgorithm.ECDSA_Secp384r1;
            case P521_PUB: return CryptographicAlgorithm.ECDSA_Secp521r1;
            case ED448_PUB: return CryptographicAlgorithm.EdDSA_Ed448;
            case X448_PUB: return CryptographicAlgorithm.ECDH_X448;
            // rsa-pub does not tell the signature scheme
            case RSA_PUB: return CryptographicAlgorithm.RS256;
            default: throw new DidIllegalArgumentException("Unknown multicodec code: 0x" + Integer.toHexString(code));
        }
    }
}
