package top.oblabex.api.enums;

/**
 * The action an auth receipt records.
 */
public enum DIDAuthAction {
    LOGIN
}
