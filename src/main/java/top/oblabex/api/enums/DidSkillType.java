package top.oblabex.api.enums;

/**
 * The skills of the embedded skill kit.
 */
public enum DidSkillType {
    NONCE_SIGNATURE_MAKE_MASTER_KEY,
    NONCE_SIGNATURE_MAKE_KEY_ID,
    NONCE_SIGNATURE_MAKE_RAW_KEY,
    NONCE_SIGNATURE_VERIFY_MASTER_KEY,
    NONCE_SIGNATURE_VERIFY_KEY_ID,
    NONCE_SIGNATURE_VERIFY_RAW_KEY
}
