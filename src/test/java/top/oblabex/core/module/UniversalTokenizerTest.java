/*
 * Tests the UniversalTokenizer singleton. Access, refresh and session tokens are generated, read
 * back through the matching validate method and checked claim by claim. Refresh tokens are used to
 * renew access tokens, and session tokens are persisted and removed by RID. The second test shows
 * that a bad token yields null rather than an exception: a changed character, a token of another
 * kind, a changed secret, or an expired lifetime. Because setConfig changes the shared instance,
 * the defaults are put back in a finally block.
 */
package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidSessionToken;

class UniversalTokenizerTest {

    /**
     * Must equal the tokenizer's default secret. After setConfig restores it, the test expects a
     * token issued earlier to validate again.
     */
    private static final String DEFAULT_SECRET = "oblabex-access-token--default-secret-key";

    /**
     * Every test shares this single instance, including any setConfig changes made to it.
     */
    private final UniversalTokenizer tokenizer = UniversalTokenizer.getInstance();

    @Test
    void issuesValidatesRefreshesAndPersistsTokens() throws Exception {
        String did = "did:key:z6MkHolder";
        String target = "did:key:z6MkTarget";
        String domain = "rp.example.org";

        // A one-way access token carries the subject, the target DID and domain, and the mode
        // "one-way".
        DidAccessToken oneWay = tokenizer.validateAccessToken(tokenizer.generateOneWayAccessToken(did, target, domain));
        assertEquals(did, oneWay.getSubject());
        assertEquals(target, oneWay.getTargetDid());
        assertEquals(domain, oneWay.getTargetDomain());
        assertEquals("one-way", oneWay.getMode());
        assertEquals("mutual", tokenizer.validateAccessToken(
                tokenizer.generateMutualAccessToken(did, target, domain)).getMode());

        String refresh = tokenizer.generateMutualRefreshToken(did, target, domain);
        // A refresh token's claims return the DIDs through toDid and toTargetDid and carry the
        // kind "refresh".
        DidRefreshToken refreshClaim = tokenizer.validateRefreshToken(refresh);
        assertEquals(did, refreshClaim.toDid());
        assertEquals(target, refreshClaim.toTargetDid());
        assertEquals("refresh", refreshClaim.getKind());
        assertEquals("one-way",
                tokenizer.validateRefreshToken(tokenizer.generateOneWayRefreshToken(did, target, domain)).getMode());

        // Renewing from a mutual refresh token gives a mutual access token for the same parties,
        // with a token ID different from the earlier one.
        String renewed = tokenizer.refreshMutualAccessToken(refresh);
        DidAccessToken renewedClaim = tokenizer.validateAccessToken(renewed);
        assertEquals(did, renewedClaim.getSubject());
        assertEquals(target, renewedClaim.getTargetDid());
        assertEquals(domain, renewedClaim.getTargetDomain());
        assertEquals("mutual", renewedClaim.getMode());
        assertNotEquals(oneWay.getTokenId(), renewedClaim.getTokenId());

        String rid = "rid-" + System.nanoTime();
        // The full session token takes nine arguments. The seven-argument form checked below
        // leaves the login user ID null.
        String session = tokenizer.generateSessionToken("dev-1", LoginDeviceType.MOBILE, rid, did,
                "trid", target, domain, "user-7", "Alice");
        DidSessionToken sessionClaim = tokenizer.validateSessionToken(session);
        assertEquals(did, sessionClaim.getShortDid());
        assertEquals("dev-1", sessionClaim.getLoginDeviceId());
        assertEquals(LoginDeviceType.MOBILE, sessionClaim.getLoginDeviceType());
        assertEquals(rid, sessionClaim.getRid());
        assertEquals("trid", sessionClaim.getTargetRid());
        assertEquals(target, sessionClaim.getShortTargetDid());
        assertEquals(domain, sessionClaim.getTargetDomain());
        assertEquals("user-7", sessionClaim.getLoginUserId());
        assertEquals("Alice", sessionClaim.getLoginUserName());
        assertNull(tokenizer.validateSessionToken(tokenizer.generateSessionToken("dev-1", LoginDeviceType.WEB,
                rid, did, "trid", target, domain)).getLoginUserId());

        // A short session token carries only the device type, RID and target RID, with no DID, and
        // its expiry lies in the future.
        String shortToken = tokenizer.generateShortSessionToken(LoginDeviceType.DESKTOP, rid, "trid");
        DidSessionToken shortClaim = tokenizer.validateSessionToken(shortToken);
        assertEquals(rid, shortClaim.getRid());
        assertEquals("trid", shortClaim.getTargetRid());
        assertEquals(LoginDeviceType.DESKTOP, shortClaim.getLoginDeviceType());
        assertNull(shortClaim.getShortDid());
        assertTrue(shortClaim.getExpiresAt().getTime() > System.currentTimeMillis());

        // Persisting links the RID to the short token and the short token to the full session
        // token. antiPersistSessionToken removes both links, so both lookups then return null.
        assertTrue(tokenizer.persistSessionToken(rid, shortToken, session));
        assertEquals(shortToken, tokenizer.resolveShortSessionToken(rid));
        assertEquals(session, tokenizer.resolveSessionToken(shortToken));
        assertTrue(tokenizer.antiPersistSessionToken(rid, shortToken));
        assertNull(tokenizer.resolveShortSessionToken(rid));
        assertNull(tokenizer.resolveSessionToken(shortToken));
    }

    @Test
    void refusesTamperedForeignAndExpiredTokens() throws Exception {
        String access = tokenizer.generateOneWayAccessToken("did:key:z6MkA", null, null);
        // Replaces the second-to-last character with A, or with B if it was already A. The token
        // therefore always changes while its last character stays the same.
        String tampered = access.substring(0, access.length() - 2)
                + (access.charAt(access.length() - 2) == 'A' ? 'B' : 'A') + access.charAt(access.length() - 1);
        assertNull(tokenizer.validateAccessToken(tampered));
        // session and access tokens are signed under different keys
        assertNull(tokenizer.validateSessionToken(access));
        // A short session token likewise fails access-token validation.
        assertNull(tokenizer.validateAccessToken(
                tokenizer.generateShortSessionToken(LoginDeviceType.WEB, "rid-x", "trid-x")));

        String session = tokenizer.generateSessionToken("d", LoginDeviceType.WEB, "r", "did:key:z6MkA", "t", null, null);
        String refresh = tokenizer.generateMutualRefreshToken("did:key:z6MkA", "did:key:z6MkB", null);
        // Issued tokens were signed under the default secret, so none of them validate under this
        // new one.
        tokenizer.setConfig("another-secret", 3600000, 86400000, 7200000);
        try {
            assertNull(tokenizer.validateAccessToken(access));
            // the configured secret also replaces the built-in session secret
            assertNull(tokenizer.validateSessionToken(session));
            // a refresh token that no longer validates is refused cleanly
            assertNull(tokenizer.refreshMutualAccessToken(refresh));
            assertNull(tokenizer.refreshOneWayAccessToken(refresh));
            // Lifetimes of 1 make the tokens issued next expire before the 1100 ms sleep below
            // ends.
            tokenizer.setConfig(DEFAULT_SECRET, 1, 1, 1);
            String shortLived = tokenizer.generateOneWayAccessToken("did:key:z6MkA", null, null);
            String shortLivedSession = tokenizer.generateSessionToken("d", LoginDeviceType.WEB, "r", "did:key:z6MkA",
                    "t", null, null);
            Thread.sleep(1100);
            assertNull(tokenizer.validateAccessToken(shortLived));
            assertNull(tokenizer.validateSessionToken(shortLivedSession));
        } finally {
            // Restores the default secret and the lifetimes used before, whether or not an
            // assertion failed.
            tokenizer.setConfig(DEFAULT_SECRET, 3600000, 86400000, 7200000);
        }
        // The first access token validates again once its signing secret is back in place.
        assertNotNull(tokenizer.validateAccessToken(access));
    }
}
