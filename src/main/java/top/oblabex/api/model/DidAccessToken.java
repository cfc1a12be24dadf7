package top.oblabex.api.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Claims of an access token: the standard JWT claims plus the target DID, the target domain, the
 * mode (one-way or mutual) and the kind ("access").
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidAccessToken {

    private static final String CLAIM_SUBJECT = "sub";
    private static final String CLAIM_ISSUER = "iss";
    private static final String CLAIM_ISSUED_AT = "iat";
    private static final String CLAIM_EXPIRATION = "exp";
    private static final String CLAIM_TOKEN_ID = "jti";

    private static final String CLAIM_TARGET_DID = "tdid";
    private static final String CLAIM_TARGET_DOMAIN = "tdom";
    private static final String CLAIM_MODE = "mode";
    private static final String CLAIM_KIND = "kind";

    private static final String MODE_ONE_WAY = "one-way";
    private static final String MODE_MUTUAL = "mutual";
    private static final String KIND_ACCESS = "access";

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

    /** Always "access" for tokens made here. */
    private String kind;

    /**
     * Claims of a one-way access token.
     */
    public static DidAccessToken createOneWayClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return create(MODE_ONE_WAY, shortDid, shortTargetDid, targetDomain, issuer, expiry);
    }

    /**
     * Claims of a mutual access token.
     */
    public static DidAccessToken createMutualClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return create(MODE_MUTUAL, shortDid, shortTargetDid, targetDomain, issuer, expiry);
    }

    private static DidAccessToken create(String mode, String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return DidAccessToken.builder()
                .subject(shortDid)
                .issuer(issuer)
                .issuedAt(new Date())
                .expiration(expiry)
                .tokenId(UUID.randomUUID().toString())
                .targetDid(shortTargetDid)
                .targetDomain(targetDomain)
                .mode(mode)
                .kind(KIND_ACCESS)
                .build();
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

    /**
     * Rebuilds the claims from a parsed claims map, where {@code iat} and {@code exp} are dates.
     */
    public static DidAccessToken fromClaimsMap(Map<String, Object> claims) {
        return DidAccessToken.builder()
                .subject(asString(claims.get(CLAIM_SUBJECT)))
                .issuer(asString(claims.get(CLAIM_ISSUER)))
                .issuedAt((Date) claims.get(CLAIM_ISSUED_AT))
                .expiration((Date) claims.get(CLAIM_EXPIRATION))
                .tokenId(asString(claims.get(CLAIM_TOKEN_ID)))
                .targetDid(asString(claims.get(CLAIM_TARGET_DID)))
                .targetDomain(asString(claims.get(CLAIM_TARGET_DOMAIN)))
                .mode(asString(claims.get(CLAIM_MODE)))
                .kind(asString(claims.get(CLAIM_KIND)))
                .build();
    }

    private static void putIfNotNull(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    private static String asString(Object value) {
        return value == null ? null : String.valueOf(value);
    }
}
