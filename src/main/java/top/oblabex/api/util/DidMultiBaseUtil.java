package top.oblabex.api.util;

import io.ipfs.multibase.Base58;

import java.util.Base64;

import top.oblabex.api.enums.DidBaseType;
import top.oblabex.api.exception.DidIllegalArgumentException;

/**
 * Multibase encoding of bytes: {@code z} + base58btc or {@code u} + base64url without padding.
 */
public final class DidMultiBaseUtil {

    private static final char PREFIX_BASE58 = 'z';
    private static final char PREFIX_BASE64 = 'u';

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
            return Base58.encode(bytes);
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
        try {
            if (prefix == PREFIX_BASE58) {
                return Base58.decode(text);
            }
            if (prefix == PREFIX_BASE64) {
                return Base64.getUrlDecoder().decode(text);
            }
        } catch (IllegalArgumentException | IllegalStateException ex) {
            throw new DidIllegalArgumentException("Invalid multibase text: " + ex.getMessage());
        }
        throw new DidIllegalArgumentException("Unsupported multibase prefix: " + prefix);
    }
}
