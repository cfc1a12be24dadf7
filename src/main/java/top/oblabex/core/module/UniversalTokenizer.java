/*
 * Issues, checks and renews HMAC-signed JWTs for DID pairs, and stores session tokens through the
 * shared mapper. Access and refresh tokens are signed with one key, and full and short session
 * tokens with another; each key is built from its secret on first use and cached. Each generate
 * method adds a configured lifetime to the current time, builds a claim with the token model
 * classes and passes it to a private builder that signs it. Each validate method checks the
 * signature with the matching key, copies the payload into a map and rebuilds the model, returning
 * null on any failure. The persist methods link a rid to short session tokens, and each short
 * token to its full token.
 */
package top.oblabex.core.module;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;

import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.widget.UnifiedMapper;

/**
 * 统一令牌发行者。
 * <br>
 * 给到定位符 Did 信息，发行 JWT 令牌，对应三种令牌：
 * <ol>
 *     <li>访问令牌：访问令牌是一种短期凭据，用于授权客户端访问受保护的资源（如API端点）。</li>
 *     <li>刷新令牌：刷新令牌用于在访问令牌过期后，获取新的访问令牌，而无需重新进行用户身份验证。</li>
 *     <li>会话令牌：当前用户正在使用哪一台终端设备与系统服务进行对接与通讯，当前用户信息，令牌有效时长。 </li>
 * </ol>
 *
 */
@Slf4j
public final class UniversalTokenizer {

    /**
     * Secret text for access and refresh tokens; the key getter turns it into a key on first use,
     * so a change only takes effect once the cached key is cleared.
     */
    @Value("${oblabex.auth.jwt-secret:oblabex-access-token-default-secret-key}")
    private String accessTokenSecret = "oblabex-access-token--default-secret-key";

    /**
     * Secret text for session tokens, both full and short. setConfig replaces it with the access
     * secret plus a prefix.
     */
    @Value("${oblabex.auth.jwt-secret:oblabex-session-token-default-secret-key}")
    private String sessionTokenSecret = "oblabex-session-token--default-secret-key";

    /**
     * Lifetimes are held in milliseconds; the public getters near the end report them in whole
     * seconds.
     */
    @Value("${oblabex.auth.jwt-expiration:3600000}")
    private long accessTokenExpiration = 3600000L; // 1小时

    @Value("${oblabex.auth.refresh-expiration:86400000}")
    private long refreshTokenExpiration = 86400000L; // 24小时

    @Value("${oblabex.auth.session-token-expiration:7200000}")
    private long sessionTokenExpiration = 7200000L; // 2小时

    /**
     * Milliseconds added to the current time to give the exp of short session tokens;
     * buildShortSessionToken is the only reader, so sessionTokenExpiration does not set that exp.
     */
    @Value("${oblabex.auth.max-short-session-token-expiration:1782204273}")
    private long maxShortSessionTokenExpiration = 1782204273;

    /**
     * Null until the first sign or verify, and set back to null by setConfig; both access and
     * refresh tokens use this key.
     */
    private SecretKey secretKeyForAccessToken; // 访问令牌与刷新令牌用

    /**
     * Built from sessionTokenSecret on first use; it signs and verifies full and short session
     * tokens alike.
     */
    private SecretKey secretKeyForSessionToken; // 会话令牌用

    /**
     * Shared store behind the persist, remove and resolve methods for session tokens.
     */
    private final UnifiedMapper unifiedMapper;

    /**
     * volatile is needed for the double-checked locking in getInstance, so no thread can see the
     * reference before the constructor has finished.
     */
    private static volatile UniversalTokenizer uniqueInstance;

    /**
     * Private, so the only way to get an instance is getInstance, and every caller shares one set
     * of secrets, lifetimes and cached keys.
     */
    private UniversalTokenizer() {
        unifiedMapper = UnifiedMapper.getInstance();
    }

    public static UniversalTokenizer getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each building an instance.
        if (uniqueInstance == null) {
            synchronized (UniversalTokenizer.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new UniversalTokenizer();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * A blank secret throws before any field changes. Non-positive expirations fall back to
     * 3600000, 86400000 and 3600000 ms. The secret replaces the access and refresh secret, and the
     * session secret is made from it, so no token is signed with a built-in secret after this call.
     */
    public void setConfig(String accessTokenSecret, long accessTokenExpiration, long refreshTokenExpiration,
            long sessionTokenExpiration) {
        if (accessTokenSecret == null || accessTokenSecret.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty secret of access token!");
        } else {
            this.accessTokenSecret = accessTokenSecret;
            // Prefixed, so session and access tokens still do not verify against each other's key.
            this.sessionTokenSecret = "session:" + accessTokenSecret;
            // Dropping the cached keys makes the next sign or verify rebuild them from the new
            // secret; tokens signed under the old secret then fail validation.
            this.secretKeyForAccessToken = null;
            this.secretKeyForSessionToken = null;
        }
        // Fallbacks apply to each lifetime separately. Passing 0 for the session lifetime stores
        // 3600000 (one hour), not the 7200000 set at construction.
        if (accessTokenExpiration <= 0) {
            accessTokenExpiration = 3600000;
        }
        if (refreshTokenExpiration <= 0) {
            refreshTokenExpiration = 86400000;
        }
        if (sessionTokenExpiration <= 0) {
            sessionTokenExpiration = 3600000;
        }

        this.accessTokenExpiration = accessTokenExpiration;
        this.refreshTokenExpiration = refreshTokenExpiration;
        this.sessionTokenExpiration = sessionTokenExpiration;
        log.debug(
                "UniversalTokenizer sets with custom parameters - accessTokenExpiration: {}, refreshTokenExpiration: {}, sessionTokenExpiration: {}",
                accessTokenExpiration, refreshTokenExpiration, sessionTokenExpiration);
    }

    /**
     * Key rule: take the UTF-8 bytes of the secret and, if there are fewer than 32, replace them
     * with their SHA-256 digest, which is exactly 32 bytes. Keys.hmacShaKeyFor rejects keys under
     * 256 bits. The built-in access secret has 40 bytes and is used as is. A secret of "abc" is
     * hashed to 32 bytes.
     */
    private SecretKey getSecretKeyForAccessToken() {
        if (secretKeyForAccessToken == null) {
            byte[] keyBytes = accessTokenSecret.getBytes(StandardCharsets.UTF_8);
            if (keyBytes.length < 32) { // HMAC-SHA256要求至少32字节的密钥
                try {
                    // Every Java SE implementation must provide SHA-256, so the catch below only
                    // guards against a nonstandard runtime.
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    keyBytes = digest.digest(keyBytes);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException("Failed to generate secure key for access token!", e);
                }
            }
            secretKeyForAccessToken = Keys.hmacShaKeyFor(keyBytes);
            log.debug("Secret key for access token initialized.");
        }
        return secretKeyForAccessToken;
    }

    /**
     * Same rule as the access key. After setConfig("abc", ...) the session secret "session:abc"
     * has 11 bytes, so it is hashed, while the built-in 41-byte session secret is used directly.
     */
    private SecretKey getSecretKeyForSessionToken() {
        if (secretKeyForSessionToken == null) {
            byte[] keyBytes = sessionTokenSecret.getBytes(StandardCharsets.UTF_8);
            if (keyBytes.length < 32) { // HMAC-SHA256要求至少32字节的密钥
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    keyBytes = digest.digest(keyBytes);
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException("Failed to generate secure key for session token!", e);
                }
            }
            secretKeyForSessionToken = Keys.hmacShaKeyFor(keyBytes);
            log.debug("Secret key for session token initialized.");
        }

        return secretKeyForSessionToken;
    }

    /**
     * 为用户生成单向访问令牌。
     */
    public String generateOneWayAccessToken(String shortDid, String shortTargetDid, String targetDomain) {
        // The expiry is counted from now. With the default 3600000 ms, a token issued at time t
        // expires at t plus one hour.
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + accessTokenExpiration);

        DidAccessToken claim = DidAccessToken.createOneWayClaim(shortDid, shortTargetDid, targetDomain, "oblabex",
                expiryDate);

        String token = buildAccessToken(claim);
        log.debug("Generated one-way access token for the DID[{}].", shortDid);
        return token;
    }

    /**
     * 为用户生成单向刷新令牌。
     */
    public String generateOneWayRefreshToken(String shortDid, String shortTargetDid, String targetDomain) {
        // Refresh tokens get the longer refreshTokenExpiration but are signed with the access key,
        // so the key alone does not tell a refresh token from an access token.
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + refreshTokenExpiration);

        DidRefreshToken claim = DidRefreshToken.createOneWayClaim(shortDid, shortTargetDid, targetDomain, "oblabex",
                expiryDate);

        String token = buildRefreshToken(claim);
        log.debug("Generated one-way refresh token for the DID[{}].", shortDid);
        return token;
    }

    /**
     * 为用户生成双向访问令牌。
     */
    public String generateMutualAccessToken(String shortDid, String shortTargetDid, String targetDomain) {
        // Same steps as the one-way method, but the claim comes from createMutualClaim, so only
        // the claim contents differ.
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + accessTokenExpiration);

        DidAccessToken claim = DidAccessToken.createMutualClaim(shortDid, shortTargetDid, targetDomain, "oblabex",
                expiryDate);

        String token = buildAccessToken(claim);
        log.debug("Generated mutual access token for the DID[{}] and target DID[{}].", shortDid, shortTargetDid);
        return token;
    }

    /**
     * 为用户生成双向刷新令牌。
     */
    public String generateMutualRefreshToken(String shortDid, String shortTargetDid, String targetDomain) {
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + refreshTokenExpiration);

        DidRefreshToken claim = DidRefreshToken.createMutualClaim(shortDid, shortTargetDid, targetDomain, "oblabex",
                expiryDate);

        String token = buildRefreshToken(claim);
        log.debug("Generated mutual refresh token for the DID[{}] and target DID[{}].", shortDid, shortTargetDid);
        return token;
    }

    /**
     * 为用户生成会话令牌。
     */
    public String generateSessionToken(String loginDeviceId, LoginDeviceType loginDeviceType,
            String rid, String shortDid,
            String targetRid, String shortTargetDid, String targetDomain) {
        // This overload has no login user, so the JWT id set in buildSessionToken comes from the
        // claim's getLoginUserId without any user passed in here.
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + sessionTokenExpiration);

        DidSessionToken claim = DidSessionToken.createClaim(loginDeviceId, loginDeviceType,
                rid, shortDid,
                targetRid, shortTargetDid, targetDomain,
                expiryDate);

        String token = buildSessionToken(claim);
        log.debug("Generated session token for the DID[{}] and loginDeviceId[{}].", shortDid, loginDeviceId);
        return token;
    }

    /**
     * 为用户生成会话令牌。
     */
    public String generateSessionToken(String loginDeviceId, LoginDeviceType loginDeviceType,
            String rid, String shortDid,
            String targetRid, String shortTargetDid, String targetDomain,
            String loginUserId, String loginUserName) {
        // Adds the login user id and name to the claim. buildSessionToken writes that user id as
        // the JWT id.
        long now = System.currentTimeMillis();
        Date expiryDate = new Date(now + sessionTokenExpiration);

        DidSessionToken claim = DidSessionToken.createClaim(loginDeviceId, loginDeviceType,
                rid, shortDid,
                targetRid, shortTargetDid, targetDomain,
                expiryDate,
                loginUserId, loginUserName);

        String token = buildSessionToken(claim);
        log.debug("Generated session token for the DID[{}], loginDeviceId[{}] and loginUserId[{}].", shortDid,
                loginDeviceId, loginUserId);
        return token;
    }

    /**
     * 生成简短的会话令牌。
     */
    public String generateShortSessionToken(LoginDeviceType deviceType, String rid, String targetRid) {
        long now = System.currentTimeMillis();
        // The claim gets an expiry from sessionTokenExpiration, but buildShortSessionToken sets
        // the JWT exp from maxShortSessionTokenExpiration. The two dates can differ.
        Date expiryDate = new Date(now + sessionTokenExpiration);

        DidSessionToken claim = DidSessionToken.createShortClaim(deviceType, rid, targetRid, expiryDate);

        String token = buildShortSessionToken(claim);
        log.debug("Generated short session token for rid[{}], targetRid[{}] and loginDeviceType[{}].", claim.getRid(),
                claim.getTargetRid(), claim.getLoginDeviceType());
        return token;
    }

    /**
     * 构建访问令牌。
     */
    private String buildAccessToken(DidAccessToken claim) {
        // The extra claims map goes in first. The standard claims set after it replace any entries
        // with the same name in that map.
        JwtBuilder builder = Jwts.builder()
                .claims(claim.toExtraClaimsMap())
                .subject(claim.getSubject())
                .issuer(claim.getIssuer())
                .issuedAt(claim.getIssuedAt())
                .expiration(claim.getExpiration())
                .id(claim.getTokenId())
                .signWith(getSecretKeyForAccessToken());

        return builder.compact();
    }

    /**
     * 构建刷新令牌。
     */
    private String buildRefreshToken(DidRefreshToken claim) {
        JwtBuilder builder = Jwts.builder()
                .claims(claim.toExtraClaimsMap())
                .subject(claim.getSubject())
                .issuer(claim.getIssuer())
                .issuedAt(claim.getIssuedAt())
                .expiration(claim.getExpiration())
                .id(claim.getTokenId())
                .signWith(getSecretKeyForAccessToken());

        return builder.compact();
    }

    /**
     * 构建完整会话令牌。
     */
    private String buildSessionToken(DidSessionToken claim) {
        // Session tokens carry no issuer or issued-at; the subject is the short DID and the id is
        // the login user id. This is why validateSessionToken copies neither issuer nor issued-at.
        JwtBuilder builder = Jwts.builder()
                .claims(claim.toExtraClaimsMap())
                .subject(claim.getShortDid())
                .expiration(claim.getExpiresAt())
                .id(claim.getLoginUserId())
                .signWith(getSecretKeyForSessionToken());

        return builder.compact();
    }

    /**
     * 构建简短会话令牌。
     */
    private String buildShortSessionToken(DidSessionToken claim) {
        // Only the short claims map and an exp are signed: no subject, issuer or id.
        Date expired = new Date(maxShortSessionTokenExpiration + System.currentTimeMillis());
        JwtBuilder builder = Jwts.builder()
                .claims(claim.toExtraShortClaimsMap())
                .expiration(expired)
                .signWith(getSecretKeyForSessionToken());

        return builder.compact();
    }

    /**
     * 验证访问令牌。
     */
    public DidAccessToken validateAccessToken(String token) {
        // Blank input throws instead of returning null, so callers face two failure paths: an
        // exception for blank input and null for a token that fails to verify.
        if (token == null || token.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty string of access token!");
        }
        try {
            // parseSignedClaims rejects unsigned tokens, a bad signature and, by default, an exp
            // in the past. Each of these throws into the catch below.
            Claims claims = Jwts.parser()
                    .verifyWith(getSecretKeyForAccessToken())
                    .build()
                    .parseSignedClaims(token)
                    .getPayload();

            // Every payload entry is copied first. The typed getters below then overwrite the
            // standard claims, so fromClaimsMap gets them in the form Claims returns: String
            // subject and id, Date times, and a Set for audience.
            Map<String, Object> claimsMap = new HashMap<>();
            for (String key : claims.keySet()) {
                claimsMap.put(key, claims.get(key));
            }

            if (claims.getSubject() != null) {
                claimsMap.put(Claims.SUBJECT, claims.getSubject());
            }
            if (claims.getAudience() != null) {
                claimsMap.put(Claims.AUDIENCE, claims.getAudience());
            }
            if (claims.getIssuer() != null) {
                claimsMap.put(Claims.ISSUER, claims.getIssuer());
            }
            if (claims.getIssuedAt() != null) {
                claimsMap.put(Claims.ISSUED_AT, claims.getIssuedAt());
            }
            if (claims.getExpiration() != null) {
                claimsMap.put(Claims.EXPIRATION, claims.getExpiration());
            }
            if (claims.getId() != null) {
                claimsMap.put(Claims.ID, claims.getId());
            }

            DidAccessToken claim = DidAccessToken.fromClaimsMap(claimsMap);

            log.debug("Access token validated for subject: {}", claim.getSubject());
            return claim;
        } catch (Exception e) {
            log.error("Access token validation failed: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 验证刷新令牌。
     */
    public DidRefreshToken validateRefreshToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty string of refresh token!");
        }
        try {
            // Checked with the access-token key, matching buildRefreshToken.
            Claims claims = Jwts.parser()
                    .verifyWith(getSecretKeyForAccessToken())
                    .build()
                    .parseSignedClaims(token)
                    .getPayload();

            Map<String, Object> claimsMap = new HashMap<>();
            for (String key : claims.keySet()) {
                claimsMap.put(key, claims.get(key));
            }

            if (claims.getSubject() != null) {
                claimsMap.put(Claims.SUBJECT, claims.getSubject());
            }
            if (claims.getAudience() != null) {
                claimsMap.put(Claims.AUDIENCE, claims.getAudience());
            }
            if (claims.getIssuer() != null) {
                claimsMap.put(Claims.ISSUER, claims.getIssuer());
            }
            if (claims.getIssuedAt() != null) {
                claimsMap.put(Claims.ISSUED_AT, claims.getIssuedAt());
            }
            if (claims.getExpiration() != null) {
                claimsMap.put(Claims.EXPIRATION, claims.getExpiration());
            }
            if (claims.getId() != null) {
                claimsMap.put(Claims.ID, claims.getId());
            }

            DidRefreshToken claim = DidRefreshToken.fromClaimsMap(claimsMap);

            log.debug("Refresh token validated for subject: {}", claim.getSubject());
            return claim;
        } catch (Exception e) {
            log.error("Refresh token validation failed: {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * 验证会话令牌。
     */
    public DidSessionToken validateSessionToken(String token) {
        if (token == null || token.trim().isEmpty()) {
            throw new DidIllegalArgumentException("Null or empty string of session token!");
        }
        try {
            Claims claims = Jwts.parser()
                    .verifyWith(getSecretKeyForSessionToken())
                    .build()
                    .parseSignedClaims(token)
                    .getPayload();

            Map<String, Object> claimsMap = new HashMap<>();
            for (String key : claims.keySet()) {
                claimsMap.put(key, claims.get(key));
            }

            // Only subject, audience, expiration and id are re-put; issuer and issued-at are never
            // written to session tokens.
            if (claims.getSubject() != null) {
                claimsMap.put(Claims.SUBJECT, claims.getSubject());
            }
            if (claims.getAudience() != null) {
                claimsMap.put(Claims.AUDIENCE, claims.getAudience());
            }
            if (claims.getExpiration() != null) {
                claimsMap.put(Claims.EXPIRATION, claims.getExpiration());
            }
            if (claims.getId() != null) {
                claimsMap.put(Claims.ID, claims.getId());
            }

            DidSessionToken claim = DidSessionToken.fromClaimsMap(claimsMap);

            // Picks the first non-null of short DID, rid and login user id for the log line.
            if (claim.getShortDid() != null) {
                log.debug("Session token validated for shortDid: {}", claim.getShortDid());
            } else if (claim.getRid() != null) {
                log.debug("Session token validated for rid: {}", claim.getRid());
            } else {
                log.debug("Session token validated for loginUserId: {}", claim.getLoginUserId());
            }
            return claim;
        } catch (Exception e) {
            // Unlike the access and refresh checks, only the message is logged here, not the stack
            // trace.
            log.error("Session token validation failed: {}", e.getMessage());
            return null;
        }
    }

    public Long getAccessTokenExpiration() {
        // Integer division: 3600000 ms gives 3600, and any remainder under one second is dropped,
        // so 1500 ms gives 1.
        return accessTokenExpiration / 1000;
    }

    public Long getRefreshTokenExpiration() {
        return refreshTokenExpiration / 1000;
    }

    public Long getSessionTokenExpiration() {
        return sessionTokenExpiration / 1000;
    }

    /**
     * 刷新单向访问令牌。
     */
    public String refreshOneWayAccessToken(String refreshToken) {
        // Issues a fresh access token for the same DID pair and domain, with its expiry counted
        // from now; the refresh token itself is not reissued. A refresh token that does not
        // validate yields null, as validateRefreshToken does.
        DidRefreshToken refreshTokenClaim = validateRefreshToken(refreshToken);
        if (refreshTokenClaim == null) {
            return null;
        }

        // The new token reuses the DID pair and domain read from the refresh claim, so it names
        // the same parties as the refresh token.
        String shortDid = refreshTokenClaim.toDid();
        String shortTargetDid = refreshTokenClaim.toTargetDid();
        String targetDomain = refreshTokenClaim.getTargetDomain();

        return generateOneWayAccessToken(shortDid, shortTargetDid, targetDomain);
    }

    /**
     * 刷新双向访问令牌。
     */
    public String refreshMutualAccessToken(String refreshToken) {
        // A blank token throws from validateRefreshToken; a token that fails to verify makes this
        // method return null instead of a token.
        DidRefreshToken refreshTokenClaim = validateRefreshToken(refreshToken);
        if (refreshTokenClaim == null) {
            return null;
        }

        String shortDid = refreshTokenClaim.toDid();
        String shortTargetDid = refreshTokenClaim.toTargetDid();
        String targetDomain = refreshTokenClaim.getTargetDomain();

        return generateMutualAccessToken(shortDid, shortTargetDid, targetDomain);
    }

    /**
     * 持久化会话令牌。
     */
    public boolean persistSessionToken(String rid, String shortSessionToken, String completeSessionToken) {
        // Both calls run before && is evaluated, so the second entry is written even if the first
        // fails. The result is true only if both succeeded.
        boolean ret1 = unifiedMapper.rsmAddShortST(rid, shortSessionToken);
        boolean ret2 = unifiedMapper.rsmRegister(shortSessionToken, completeSessionToken);
        return ret1 && ret2;
    }

    /**
     * 删除持久化会话令牌。
     */
    public boolean antiPersistSessionToken(String rid, String shortSessionToken) {
        // As in persistSessionToken, both removals always run, and the result is true only when
        // both report success.
        boolean ret1 = unifiedMapper.rsmRemoveShortST(rid, shortSessionToken);
        boolean ret2 = unifiedMapper.rsmUnregister(shortSessionToken);
        return ret1 && ret2;
    }

    /**
     * 基于rid，查找简短的会话令牌。
     */
    public String resolveShortSessionToken(String rid) {
        // Returns one short token for the rid, while resolveShortSessionTokens below returns the
        // whole list stored through rsmAddShortST.
        return unifiedMapper.rsmResolveShortST(rid);
    }

    /**
     * 基于rid，查找所有关联的简短的会话令牌。
     */
    public List<String> resolveShortSessionTokens(String rid) {
        return unifiedMapper.rsmResolveShortSTs(rid);
    }

    /**
     * 基于简短的会话令牌，查找完整的会话令牌。
     */
    public String resolveSessionToken(String shortSessionToken) {
        // Reads the short-to-full mapping written by rsmRegister in persistSessionToken, so it
        // finds only tokens that were persisted and not since removed.
        return unifiedMapper.rsmResolveST(shortSessionToken);
    }
}
