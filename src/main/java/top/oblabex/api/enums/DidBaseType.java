package top.oblabex.api.enums;

/**
 * The base encoding of bytes: Base58 (btc) or Base64 (url-safe, no padding).
 */
public enum DidBaseType {
    BASE58,
    BASE64
}
