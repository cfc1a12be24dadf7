package top.oblabex.api.model;

import java.util.Date;
import java.util.Map;

/**
 * Claims of a refresh token (kind "refresh"): it carries what is needed to issue a new access token
 * for the same DID pair.
 */
public class DidRefreshToken extends DidJwtClaim {

    private static final String KIND_REFRESH = "refresh";

    /**
     * Claims of a one-way refresh token.
     */
    public static DidRefreshToken createOneWayClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return new DidRefreshToken().fill(MODE_ONE_WAY, KIND_REFRESH, shortDid, shortTargetDid, targetDomain, issuer,
                expiry);
    }

    /**
     * Claims of a mutual refresh token.
     */
    public static DidRefreshToken createMutualClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return new DidRefreshToken().fill(MODE_MUTUAL, KIND_REFRESH, shortDid, shortTargetDid, targetDomain, issuer,
                expiry);
    }

    /**
     * Rebuilds the claims from a parsed claims map.
     */
    public static DidRefreshToken fromClaimsMap(Map<String, Object> claims) {
        return new DidRefreshToken().fill(claims);
    }

    /**
     * Short DID of the token holder, i.e. the subject.
     */
    public String toDid() {
        return getSubject();
    }

    /**
     * Short DID of the target, or null.
     */
    public String toTargetDid() {
        return getTargetDid();
    }
}
