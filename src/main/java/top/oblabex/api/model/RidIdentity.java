package top.oblabex.api.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A readable id (ID number, phone, ...) tagged with the role of its owner. Its canonical form,
 * {@code rid:<role>:<identifier>}, is the key of the RID-to-DID mapping and its JSON form.
 */
@Getter
@EqualsAndHashCode
public class RidIdentity {
    private static final String RID_PREFIX = "rid:";
    private static final String HOLDER = "holder";
    private static final String ISSUER = "issuer";
    private static final String CERTIFIER = "certifier";
    private static final String VERIFIER = "verifier";
    private static final String RELYINGER = "relyinger";

    private final String role;
    private final String identifier;

    private RidIdentity(String role, String identifier) {
        this.role = role;
        this.identifier = identifier;
    }

    public static RidIdentity newHolderIdentity(String identifier) { return new RidIdentity(HOLDER, identifier); }
    public static RidIdentity newIssuerIdentity(String identifier) { return new RidIdentity(ISSUER, identifier); }
    public static RidIdentity newCertifierIdentity(String identifier) { return new RidIdentity(CERTIFIER, identifier); }
    public static RidIdentity newVerifierIdentity(String identifier) { return new RidIdentity(VERIFIER, identifier); }
    public static RidIdentity newRelyingerIdentity(String identifier) { return new RidIdentity(RELYINGER, identifier); }

    /**
     * Parses the canonical form; null when the text is no RID.
     */
    @JsonCreator
    public static RidIdentity parseFrom(String rid) {
        if (rid == null || !rid.startsWith(RID_PREFIX)) {
            return null;
        }
        String rest = rid.substring(RID_PREFIX.length());
        int colon = rest.indexOf(':');
        if (colon <= 0 || colon == rest.length() - 1) {
            return null;
        }
        String role = rest.substring(0, colon);
        if (!role.equals(HOLDER) && !role.equals(ISSUER) && !role.equals(CERTIFIER)
                && !role.equals(VERIFIER) && !role.equals(RELYINGER)) {
            return null;
        }
        return new RidIdentity(role, rest.substring(colon + 1));
    }

    /** True for the canonical form of a RID; false for DIDs and anything else. */
    public static boolean validRid(String rid) {
        return parseFrom(rid) != null;
    }

    @JsonValue
    @Override
    public String toString() {
        return RID_PREFIX + role + ":" + identifier;
    }
}
