/*
 * Lists the service-entry types of a DID document. Jackson writes each one as its value and reads
 * either the value or the constant name, so "AuthValidateToken" and "AUTH_VALIDATE_TOKEN" both
 * work.
 */
package top.oblabex.api.enums;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.Getter;

/**
 * Types of the service entries of a DID document; the value is their JSON form.
 */
@Getter
public enum ServiceType {
    AUTH_TRUSTED_CERTIFIER("AuthTrustedCertifier"),
    AUTH_VALIDATE_TOKEN("AuthValidateToken");

    @JsonValue
    private final String value;

    ServiceType(String value) {
        this.value = value;
    }

    @JsonCreator
    public static ServiceType fromValue(String value) {
        for (ServiceType serviceType : values()) {
            if (serviceType.value.equals(value) || serviceType.name().equals(value)) {
                return serviceType;
            }
        }
        // Throws rather than returning null, so Jackson fails on a service entry whose type is not
        // listed here, and it does so case-sensitively.
        throw new IllegalArgumentException("Unknown service type: " + value);
    }

    public boolean isAuthTrustedCertifier() { return this == AUTH_TRUSTED_CERTIFIER; }
    public boolean isAuthValidateToken() { return this == AUTH_VALIDATE_TOKEN; }
}
