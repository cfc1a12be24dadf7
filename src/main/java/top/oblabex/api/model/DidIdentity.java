package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.CryptographicAlgorithm;
import top.oblabex.api.enums.DidKeyMultibase;
import top.oblabex.api.enums.DidMethod;

/**
 * A parsed DID: the short form {@code did:<method>:<identifier>} and the full form, which adds
 * {@code #<paramName>}. Its JSON form is the full DID string.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidIdentity {
    private static final String DID_PREFIX = "did:";
    /** Param of the master key of digital signature */
    private static final String DS_DERIVED_KEY_PREFIX = "DsdKeyId";
    private static final String KA_DERIVED_KEY_PREFIX = "KadKeyId";
    /** Service id of {@code AUTH_VALIDATE_TOKEN} */
    private static final String ACB_SERVICE_ID = "AcbSvrId";
    /** Service id of {@code AUTH_TRUSTED_CERTIFIER} */
    private static final String ATC_SERVICE_ID = "AtcSvrId";

    private DidMethod method;
    private String identifier;
    /** The fragment of a full DID */
    private String paramName;
    private CryptographicAlgorithm keyAlgorithm;
    private DidKeyMultibase keyMultibase;

    /**
     * Parses a short or full DID; null when the text is no DID of a known method.
     */
    @JsonCreator
    public static DidIdentity parseFrom(String did) {
        if (did == null || !did.startsWith(DID_PREFIX)) {
            return null;
        }
        String rest = did.substring(DID_PREFIX.length());
        int colon = rest.indexOf(':');
        if (colon <= 0) {
            return null;
        }
        DidMethod method = DidMethod.fromValue(rest.substring(0, colon));
        String identifier = rest.substring(colon + 1);
        String paramName = null;
        int hash = identifier.indexOf('#');
        if (hash >= 0) {
            paramName = identifier.substring(hash + 1);
            identifier = identifier.substring(0, hash);
            if (paramName.isEmpty()) {
                return null;
            }
        }
        if (method == null || identifier.isEmpty()) {
            return null;
        }
        return DidIdentity.builder().method(method).identifier(identifier).paramName(paramName).build();
    }

    /** True only for a DID without fragment. */
    public static boolean isShortDid(String did) {
        DidIdentity identity = parseFrom(did);
        return identity != null && identity.paramName == null;
    }

    public static boolean validShortDid(String did) {
        return isShortDid(did);
    }

    /** True only for a DID with a fragment. */
    public static boolean validFullDid(String did) {
        DidIdentity identity = parseFrom(did);
        return identity != null && identity.paramName != null;
    }

    /** A full DID whose param is a new derived key id of digital signature. */
    public static DidIdentity newFullDidWithDSDerivedKeyId(String shortDid) {
        return parseFrom(shortDid).newCloneOfKeyParamType(DS_DERIVED_KEY_PREFIX + newUniqueSuffix());
    }

    /** A full DID whose param is a new derived key id of key agreement. */
    public static DidIdentity newFullDidWithKADerivedKeyId(String shortDid) {
        return parseFrom(shortDid).newCloneOfKeyParamType(KA_DERIVED_KEY_PREFIX + newUniqueSuffix());
    }

    /** A full DID whose param is the service id of validating tokens. */
    public static DidIdentity newFullDidWithAcbSvrId(String shortDid) {
        return parseFrom(shortDid).newCloneOfKeyParamType(ACB_SERVICE_ID);
    }

    /** A full DID whose param is the service id of trusted certifiers. */
    public static DidIdentity newFullDidWithAtcSvrId(String shortDid) {
        return parseFrom(shortDid).newCloneOfKeyParamType(ATC_SERVICE_ID);
    }

    private static String newUniqueSuffix() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String toShortDidString() {
        return DID_PREFIX + method.getValue() + ":" + identifier;
    }

    public String toFullDidString() {
        return paramName == null ? toShortDidString() : toShortDidString() + "#" + paramName;
    }

    @JsonValue
    @Override
    public String toString() {
        return toFullDidString();
    }

    /** A copy under another method, with the same identifier and param. */
    public DidIdentity newIdentityOfKeyParamType(DidMethod otherMethod) {
        return new DidIdentity(otherMethod, identifier, paramName, keyAlgorithm, keyMultibase);
    }

    /** A copy under the {@code key} method. */
    public DidIdentity newKeyIdentityOfKeyParamType() {
        return newIdentityOfKeyParamType(DidMethod.KEY);
    }

    /** A copy with another param. */
    public DidIdentity newCloneOfKeyParamType(String param) {
        return new DidIdentity(method, identifier, param, keyAlgorithm, keyMultibase);
    }

    /** The alias of this DID in short form. */
    public DidAlsoKnownAs toAlsoKnownAs() {
        return new DidAlsoKnownAs(toShortDidString(), method);
    }
}
