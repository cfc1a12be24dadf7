package top.oblabex.api.enums;

import lombok.Getter;

/**
 * DID methods; the value is the method segment of {@code did:<value>:<identifier>}.
 */
@Getter
public enum DidMethod {
    KEY("key"),
    IPFS("ipfs"),
    RUNTIME_CACHE("rc"),
    ETHR("ethr"),
    FISCO("fisco"),
    CHANG_AN("changan"),
    /** The DIDs of the Spring layer's database adapter */
    DB("db");

    private final String value;

    DidMethod(String value) {
        this.value = value;
    }

    /**
     * The method of a method segment; null when none matches.
     */
    public static DidMethod fromValue(String value) {
        for (DidMethod method : values()) {
            if (method.value.equals(value)) {
                return method;
            }
        }
        return null;
    }

    public boolean isKey() { return this == KEY; }
    public boolean isIpfs() { return this == IPFS; }
    public boolean isRuntimeCache() { return this == RUNTIME_CACHE; }
}
