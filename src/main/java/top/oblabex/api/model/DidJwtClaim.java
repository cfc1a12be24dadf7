package top.oblabex.api.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

/**
 * The claims that access and refresh tokens share: the standard JWT claims plus the target DID, the
 * target domain, the mode (one-way or mutual) and the kind (access or refresh).
 */
@Getter
@Setter
public abstract class DidJwtClaim {

    private static final String CLAIM_SUBJECT = "sub";
    private static final String CLAIM_ISSUER = "iss";
    private static final String CLAIM_ISSUED_AT = "iat";
    private static final String CLAIM_EXPIRATION = "exp";
    private static final String CLAIM_TOKEN_ID = "jti";

    private static final String CLAIM_TARGET_DID = "tdid";
    private static final String CLAIM_TARGET_DOMAIN = "tdom";
    private static final String CLAIM_MODE = "mode";
    private static final String CLAIM_KIND = "kind";

    static final String MODE_ONE_WAY = "one-way";
    static final String MODE_MUTUAL = "mutual";

    /** Short DID of the token holder ({@code sub}). */
    private String subject;

    /** Issuer ({@code iss}). */
    private String issuer;

    /** Issue time ({@code iat}). */
    private Date issuedAt;

    /** Expiry time ({@code exp}). */
    private Date expiration;

    /** Random token id ({@code jti}). */
    private String tokenId;

    /** Short DID of the target; may be null. */
    private String targetDid;

    /** Domain of the target; may be null. */
    private String targetDomain;

    /** "one-way" or "mutual". */
    private String mode;

    /** "access" or "refresh". */
    private String kind;

    /**
     * Fills new claims issued now, with a random token id.
     */
    <T extends DidJwtClaim> T fill(String mode, String kind, String shortDid, String shortTargetDid,
            String targetDomain, String issuer, Date expiry) {
        this.subject = shortDid;
        this.issuer = issuer;
        this.issuedAt = new Date();
        this.expiration = expiry;
        this.tokenId = UUID.randomUUID().toString();
        this.targetDid = shortTargetDid;
        this.targetDomain = targetDomain;
        this.mode = mode;
        this.kind = kind;
        @SuppressWarnings("unchecked")
        T self = (T) this;
        return self;
    }

    /**
     * Fills the claims from a parsed claims map, where {@code iat} and {@code exp} are dates.
     */
    <T extends DidJwtClaim> T fill(Map<String, Object> claims) {
        this.subject = asString(claims.get(CLAIM_SUBJECT));
        this.issuer = asString(claims.get(CLAIM_ISSUER));
        this.issuedAt = (Date) claims.get(CLAIM_ISSUED_AT);
        this.expiration = (Date) claims.get(CLAIM_EXPIRATION);
        this.tokenId = asString(claims.get(CLAIM_TOKEN_ID));
        this.targetDid = asString(claims.get(CLAIM_TARGET_DID));
        this.targetDomain = asString(claims.get(CLAIM_TARGET_DOMAIN));
        this.mode = asString(claims.get(CLAIM_MODE));
        this.kind = asString(claims.get(CLAIM_KIND));
        @SuppressWarnings("unchecked")
        T self = (T) this;
        return self;
    }

    /**
     * The non-standard claims that are not null, as plain strings.
     */
    public Map<String, Object> toExtraClaimsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        putIfNotNull(map, CLAIM_TARGET_DID, targetDid);
        putIfNotNull(map, CLAIM_TARGET_DOMAIN, targetDomain);
        putIfNotNull(map, CLAIM_MODE, mode);
        putIfNotNull(map, CLAIM_KIND, kind);
        return map;
    }

    static void putIfNotNull(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
