package top.oblabex.api.enums;

/**
 * The kind of authentication a challenge is made for.
 */
public enum DidAuthMethod {
    ONE_WAY,
    MUTUAL;

    public boolean isMutual() { return this == MUTUAL; }
}
