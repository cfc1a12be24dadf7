package top.oblabex.api.model;

import java.util.Date;
import java.util.Map;

/**
 * Claims of an access token (kind "access").
 */
public class DidAccessToken extends DidJwtClaim {

    private static final String KIND_ACCESS = "access";

    /**
     * Claims of a one-way access token.
     */
    public static DidAccessToken createOneWayClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return new DidAccessToken().fill(MODE_ONE_WAY, KIND_ACCESS, shortDid, shortTargetDid, targetDomain, issuer,
                expiry);
    }

    /**
     * Claims of a mutual access token.
     */
    public static DidAccessToken createMutualClaim(String shortDid, String shortTargetDid, String targetDomain,
            String issuer, Date expiry) {
        return new DidAccessToken().fill(MODE_MUTUAL, KIND_ACCESS, shortDid, shortTargetDid, targetDomain, issuer,
                expiry);
    }

    /**
     * Rebuilds the claims from a parsed claims map.
     */
    public static DidAccessToken fromClaimsMap(Map<String, Object> claims) {
        return new DidAccessToken().fill(claims);
    }
}
