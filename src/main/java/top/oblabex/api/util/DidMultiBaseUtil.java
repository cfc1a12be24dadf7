package top.oblabex.api.util;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Base64;

import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.exception.DidIllegalArgumentException;

/**
 * Multibase encoding of bytes: {@code z} + base58btc or {@code u} + base64url without padding.
 */
public final class DidMultiBaseUtil {

    private static final char PREFIX_BASE58 = 'z';
    private static final char PREFIX_BASE64 = 'u';

    private static final String BASE58_ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger FIFTY_EIGHT = BigInteger.valueOf(58);
    private static final int[] BASE58_INDEXES = new int[128];

    static {
        Arrays.fill(BASE58_INDEXES, -1);
        for (int i = 0; i < BASE58_ALPHABET.length(); i++) {
            BASE58_INDEXES[BASE58_ALPHABET.charAt(i)] = i;
        }
    }

    private DidMultiBaseUtil() {
    }

    /**
     * Encodes bytes with the multibase prefix of the base type.
     */
    public static String mbEncode(byte[] bytes, DidBaseType baseType) {
        char prefix = baseType == DidBaseType.BASE58 ? PREFIX_BASE58 : PREFIX_BASE64;
        return prefix + btEncode(bytes, baseType);
    }

    /**
     * Encodes bytes in the base type, without a multibase prefix.
     */
    public static String btEncode(byte[] bytes, DidBaseType baseType) {
        if (baseType == DidBaseType.BASE58) {
            return base58Encode(bytes);
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * Decodes a multibase string, dispatching on its prefix.
     *
     * @throws DidIllegalArgumentException on an empty string, an unknown prefix or bad text
     */
    public static byte[] mbDecode(String mbText) {
        if (mbText == null || mbText.isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty multibase text!");
        }
        char prefix = mbText.charAt(0);
        String text = mbText.substring(1);
        if (prefix == PREFIX_BASE58) {
            return base58Decode(text);
        }
        if (prefix == PREFIX_BASE64) {
            try {
                return Base64.getUrlDecoder().decode(text);
            } catch (IllegalArgumentException ex) {
                throw new DidIllegalArgumentException("Invalid base64url text: " + ex.getMessage());
            }
        }
        throw new DidIllegalArgumentException("Unsupported multibase prefix: " + prefix);
    }

    private static String base58Encode(byte[] bytes) {
        int zeros = 0;
        while (zeros < bytes.length && bytes[zeros] == 0) {
            zeros++;
        }
        StringBuilder sb = new StringBuilder();
        BigInteger value = new BigInteger(1, bytes);
        while (value.signum() > 0) {
            BigInteger[] divRem = value.divideAndRemainder(FIFTY_EIGHT);
            sb.append(BASE58_ALPHABET.charAt(divRem[1].intValue()));
            value = divRem[0];
        }
        for (int i = 0; i < zeros; i++) {
            sb.append(BASE58_ALPHABET.charAt(0));
        }
        return sb.reverse().toString();
    }

    private static byte[] base58Decode(String text) {
        BigInteger value = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < text.length() && text.charAt(zeros) == BASE58_ALPHABET.charAt(0)) {
            zeros++;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int digit = c < 128 ? BASE58_INDEXES[c] : -1;
            if (digit < 0) {
                throw new DidIllegalArgumentException("Invalid base58btc character '" + c + "' at " + i);
            }
            value = value.multiply(FIFTY_EIGHT).add(BigInteger.valueOf(digit));
        }
        byte[] magnitude = value.signum() == 0 ? new byte[0] : value.toByteArray();
        // BigInteger may add a leading 0x00 sign byte
        int start = magnitude.length > 0 && magnitude[0] == 0 ? 1 : 0;
        byte[] result = new byte[zeros + magnitude.length - start];
        System.arraycopy(magnitude, start, result, zeros, magnitude.length - start);
        return result;
    }
}
