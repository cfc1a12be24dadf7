package top.oblabex.api.model;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import top.oblabex.api.enums.LoginDeviceType;

/**
 * Claims of a session token: which device and user a session runs on, between which RIDs and
 * DIDs, and until when. The subject is the short DID and the token id is the login user id. A
 * short session token carries only the device type and the two RIDs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DidSessionToken {

    private static final String CLAIM_SUBJECT = "sub";
    private static final String CLAIM_EXPIRATION = "exp";
    private static final String CLAIM_TOKEN_ID = "jti";

    private static final String CLAIM_LOGIN_DEVICE_ID = "ldid";
    private static final String CLAIM_LOGIN_DEVICE_TYPE = "ldt";
    private static final String CLAIM_RID = "rid";
    private static final String CLAIM_TARGET_RID = "trid";
    private static final String CLAIM_TARGET_DID = "tdid";
    private static final String CLAIM_TARGET_DOMAIN = "tdom";
    private static final String CLAIM_LOGIN_USER_NAME = "lun";

    /** Id of the device the session was opened on. */
    private String loginDeviceId;

    /** Kind of that device. */
    private LoginDeviceType loginDeviceType;

    /** RID of the session owner. */
    private String rid;

    /** Short DID of the session owner ({@code sub}). */
    private String shortDid;

    /** RID of the target. */
    private String targetRid;

    /** Short DID of the target. */
    private String shortTargetDid;

    /** Domain of the target. */
    private String targetDomain;

    /** Expiry time ({@code exp}). */
    private Date expiresAt;

    /** Id of the logged-in user ({@code jti}); may be null. */
    private String loginUserId;

    /** Name of the logged-in user; may be null. */
    private String loginUserName;

    /**
     * Claims of a full session token without user information.
     */
    public static DidSessionToken createClaim(String loginDeviceId, LoginDeviceType loginDeviceType,
            String rid, String shortDid,
            String targetRid, String shortTargetDid, String targetDomain,
            Date expiresAt) {
        return createClaim(loginDeviceId, loginDeviceType, rid, shortDid, targetRid, shortTargetDid, targetDomain,
                expiresAt, null, null);
    }

    /**
     * Claims of a full session token with the logged-in user.
     */
    public static DidSessionToken createClaim(String loginDeviceId, LoginDeviceType loginDeviceType,
            String rid, String shortDid,
            String targetRid, String shortTargetDid, String targetDomain,
            Date expiresAt,
            String loginUserId, String loginUserName) {
        return DidSessionToken.builder()
                .loginDeviceId(loginDeviceId)
                .loginDeviceType(loginDeviceType)
                .rid(rid)
                .shortDid(shortDid)
                .targetRid(targetRid)
                .shortTargetDid(shortTargetDid)
                .targetDomain(targetDomain)
                .expiresAt(expiresAt)
                .loginUserId(loginUserId)
                .loginUserName(loginUserName)
                .build();
    }

    /**
     * Claims of a short session token: device type and the two RIDs.
     */
    public static DidSessionToken createShortClaim(LoginDeviceType loginDeviceType, String rid, String targetRid,
            Date expiresAt) {
        return DidSessionToken.builder()
                .loginDeviceType(loginDeviceType)
                .rid(rid)
                .targetRid(targetRid)
                .expiresAt(expiresAt)
                .build();
    }

    /**
     * The non-standard claims of a full session token that are not null, as plain strings.
     */
    public Map<String, Object> toExtraClaimsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        DidJwtClaim.putIfNotNull(map, CLAIM_LOGIN_DEVICE_ID, loginDeviceId);
        DidJwtClaim.putIfNotNull(map, CLAIM_LOGIN_DEVICE_TYPE, loginDeviceType == null ? null : loginDeviceType.name());
        DidJwtClaim.putIfNotNull(map, CLAIM_RID, rid);
        DidJwtClaim.putIfNotNull(map, CLAIM_TARGET_RID, targetRid);
        DidJwtClaim.putIfNotNull(map, CLAIM_TARGET_DID, shortTargetDid);
        DidJwtClaim.putIfNotNull(map, CLAIM_TARGET_DOMAIN, targetDomain);
        DidJwtClaim.putIfNotNull(map, CLAIM_LOGIN_USER_NAME, loginUserName);
        return map;
    }

    /**
     * The claims of a short session token that are not null: device type and the two RIDs.
     */
    public Map<String, Object> toExtraShortClaimsMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        DidJwtClaim.putIfNotNull(map, CLAIM_LOGIN_DEVICE_TYPE, loginDeviceType == null ? null : loginDeviceType.name());
        DidJwtClaim.putIfNotNull(map, CLAIM_RID, rid);
        DidJwtClaim.putIfNotNull(map, CLAIM_TARGET_RID, targetRid);
        return map;
    }

    /**
     * Rebuilds the claims from a parsed claims map, where {@code exp} is a date. Works for full and
     * short tokens; a short token has no {@code sub} and no {@code jti}.
     */
    public static DidSessionToken fromClaimsMap(Map<String, Object> claims) {
        String deviceType = DidJwtClaim.asString(claims.get(CLAIM_LOGIN_DEVICE_TYPE));
        return DidSessionToken.builder()
                .loginDeviceId(DidJwtClaim.asString(claims.get(CLAIM_LOGIN_DEVICE_ID)))
                .loginDeviceType(deviceType == null ? null : LoginDeviceType.valueOf(deviceType))
                .rid(DidJwtClaim.asString(claims.get(CLAIM_RID)))
                .shortDid(DidJwtClaim.asString(claims.get(CLAIM_SUBJECT)))
                .targetRid(DidJwtClaim.asString(claims.get(CLAIM_TARGET_RID)))
                .shortTargetDid(DidJwtClaim.asString(claims.get(CLAIM_TARGET_DID)))
                .targetDomain(DidJwtClaim.asString(claims.get(CLAIM_TARGET_DOMAIN)))
                .expiresAt((Date) claims.get(CLAIM_EXPIRATION))
                .loginUserId(DidJwtClaim.asString(claims.get(CLAIM_TOKEN_ID)))
                .loginUserName(DidJwtClaim.asString(claims.get(CLAIM_LOGIN_USER_NAME)))
                .build();
    }
}
