package top.oblabex.api.enums;

import lombok.Getter;

/**
 * The multibase alphabet that keys of a DID are written in.
 */
@Getter
public enum DidKeyMultibase {
    BASE58("Base58"),
    BASE64("Base64");

    private final String value;

    DidKeyMultibase(String value) {
        this.value = value;
    }

    /**
     * The constant of a setting value ("Base58", "Base64", case-insensitive); null when none matches.
     */
    public static DidKeyMultibase fromValue(String value) {
        for (DidKeyMultibase multibase : values()) {
            if (multibase.value.equalsIgnoreCase(value) || multibase.name().equalsIgnoreCase(value)) {
                return multibase;
            }
        }
        return null;
    }

    public boolean isBase64() { return this == BASE64; }
}
