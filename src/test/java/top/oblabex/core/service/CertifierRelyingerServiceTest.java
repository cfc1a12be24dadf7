/*
 * Drives the certifier and relying-party services through round trips and checks what comes back,
 * not their internals. The certifier test runs one long sequence: challenges are generated, stored
 * and read back, access, refresh and session tokens are generated and then validated back into
 * their fields, rid and CID mappings are registered and looked up, and the two DID-shape checks
 * are tried. The relying-party test stores a full session token under a short one and a rid,
 * resolves it both ways, then removes it. Both tests use DIDs suffixed with one per-run tag.
 */
package top.oblabex.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidSessionToken;

/**
 * J25: certifier challenges, tokens and mappings; relying-party session tokens.
 */
class CertifierRelyingerServiceTest {

    /** A certifier as a caller writes one: it opens the protected challenge calls. */
    static class Certifier extends DidCertifierService {
        String challengeId() {
            return chaGenChallengeId();
        }

        String challengeWcd() {
            return chaGenChallengeWcd(DonChallengeRequest.builder().build());
        }

        /**
         * The arguments go in this order: challenge id, challenge WCD, target WCD, DID, target
         * DID, method. The target values may be null for a one-way challenge, as with id2 and id3
         * below.
         */
        void store(String id, String wcd, String targetWcd, String did, String targetDid, DidAuthMethod method) {
            chaStoreChallengeWcd(id, wcd, targetWcd, did, targetDid, method);
        }

        void shortDid(String did) {
            checkShortDid(did);
        }

        void fullDid(String did) {
            checkFullDid(did);
        }
    }

    static class Relyinger extends DidRelyingerService {
    }

    /**
     * Read once when the class loads and appended to every DID, rid and CID below, so each run
     * works with values that no earlier run registered.
     */
    private static final String TAG = String.valueOf(System.nanoTime());
    private static final String DID = "did:key:z6MkH6User" + TAG;
    private static final String TARGET_DID = "did:key:z6MkH6Target" + TAG;

    @Test
    void certifierIssuesChallengesTokensAndMappings() {
        Certifier certifier = new Certifier();

        // challenges
        String id = certifier.challengeId();
        String wcd = certifier.challengeWcd();
        // Two calls in a row must give different values, so neither generator may return a fixed
        // value.
        assertNotEquals(id, certifier.challengeId());
        assertNotEquals(wcd, certifier.challengeWcd());
        // Stored as a mutual challenge with its own target WCD, so each of the three getters that
        // follow can be seen to return its own field.
        certifier.store(id, wcd, "target-" + wcd, DID, TARGET_DID, DidAuthMethod.MUTUAL);
        assertEquals(wcd, certifier.chaGetChallengeWcd(id));
        assertEquals("target-" + wcd, certifier.chaGetTargetChallengeWcd(id));
        assertEquals(DidAuthMethod.MUTUAL, certifier.chaGetChallengePurpose(id));
        // The validating read must refuse this mutual challenge with IllegalArgumentException for
        // either stored DID. The one-way challenge stored under id2 passes for DID.
        assertThrows(IllegalArgumentException.class, () -> certifier.chaGetAndValidateChallengeWcd(id, TARGET_DID));
        assertThrows(IllegalArgumentException.class, () -> certifier.chaGetAndValidateChallengeWcd(id, DID));
        String id2 = certifier.challengeId();
        certifier.store(id2, wcd, null, DID, null, DidAuthMethod.ONE_WAY);
        assertEquals(wcd, certifier.chaGetAndValidateChallengeWcd(id2, DID));
        String id3 = certifier.challengeId();
        certifier.store(id3, wcd, null, DID, null, DidAuthMethod.ONE_WAY);
        certifier.chaRemoveChallengeWcd(id3);
        assertNull(certifier.chaGetChallengeWcd(id3));

        // one-way and mutual access and refresh tokens
        DidAccessToken oneWay = certifier.tokValidateAccessToken(
                certifier.tokGenOneWayAccessToken(DID, TARGET_DID, "rp.example"));
        assertEquals(DID, oneWay.getSubject());
        assertEquals(TARGET_DID, oneWay.getTargetDid());
        assertEquals("rp.example", oneWay.getTargetDomain());
        DidAccessToken mutual = certifier.tokValidateAccessToken(
                certifier.tokGenMutualAccessToken(DID, TARGET_DID, "rp.example"));
        // One-way and mutual tokens built from the same three arguments differ in their mode.
        assertNotEquals(oneWay.getMode(), mutual.getMode());
        String oneWayRefresh = certifier.tokGenOneWayRefreshToken(DID, TARGET_DID, "rp.example");
        DidRefreshToken refresh = certifier.tokValidateRefreshToken(oneWayRefresh);
        assertEquals(DID, refresh.toDid());
        assertEquals(TARGET_DID, refresh.toTargetDid());
        // Refreshing from a one-way refresh token gives a new access token for the same subject
        // that keeps the one-way mode. The mutual pair is checked the same way, including its
        // target DID.
        DidAccessToken refreshedOneWay = certifier.tokValidateAccessToken(certifier.tokRefreshOneWayAccessToken(oneWayRefresh));
        assertEquals(DID, refreshedOneWay.getSubject());
        assertEquals(oneWay.getMode(), refreshedOneWay.getMode());
        DidAccessToken refreshedMutual = certifier.tokValidateAccessToken(certifier.tokRefreshMutualAccessToken(
                certifier.tokGenMutualRefreshToken(DID, TARGET_DID, "rp.example")));
        assertEquals(mutual.getMode(), refreshedMutual.getMode());
        assertEquals(TARGET_DID, refreshedMutual.getTargetDid());
        assertTrue(certifier.tokGetAccessTokenExpiration() > 0);
        assertTrue(certifier.tokGetRefreshTokenExpiration() > 0);
        assertTrue(certifier.tokGetSessionTokenExpiration() > 0);
        // A token with one extra character appended no longer validates, and the result is null
        // rather than an exception.
        assertNull(certifier.tokValidateAccessToken(certifier.tokGenOneWayAccessToken(DID, TARGET_DID, "x") + "x"));

        // session and short session tokens
        DidSessionToken session = certifier.tokValidateSessionToken(certifier.tokGenSessionToken(
                "dev-1", LoginDeviceType.MOBILE, "rid:holder:h6-" + TAG, DID, "rid:relyinger:h6-" + TAG,
                TARGET_DID, "rp.example", "user-1", "Alice"));
        // The nine-argument form carries a login user id and user name through the token, and the
        // DID comes back as the short DID.
        assertEquals(DID, session.getShortDid());
        assertEquals(LoginDeviceType.MOBILE, session.getLoginDeviceType());
        assertEquals("user-1", session.getLoginUserId());
        assertEquals("Alice", session.getLoginUserName());
        // The seven-argument form has no user id or name; only the target DID of its result is
        // checked.
        assertEquals(TARGET_DID, certifier.tokValidateSessionToken(certifier.tokGenSessionToken(
                "dev-1", LoginDeviceType.WEB, "rid:holder:h6-" + TAG, DID, "rid:relyinger:h6-" + TAG,
                TARGET_DID, "rp.example")).getShortTargetDid());
        DidSessionToken shortSession = certifier.tokValidateSessionToken(certifier.tokGenShortSessionToken(
                LoginDeviceType.DESKTOP, "rid:holder:h6-" + TAG, "rid:relyinger:h6-" + TAG));
        // The short session token is built from a device type and two rids only, and it validates
        // back to those same rids.
        assertEquals("rid:holder:h6-" + TAG, shortSession.getRid());
        assertEquals("rid:relyinger:h6-" + TAG, shortSession.getTargetRid());

        // rid and CID mappings
        assertTrue(certifier.registerRidByDid("rid:holder:h6-map-" + TAG, DID));
        assertEquals("rid:holder:h6-map-" + TAG, certifier.findRidByDid(DID));
        assertTrue(certifier.registerCidByDid("QmH6Cid" + TAG, DID));
        assertEquals("QmH6Cid" + TAG, certifier.findCidByDid(DID));

        // argument checks
        certifier.shortDid(DID);
        certifier.fullDid(DID + "#DsmKeyId");
        // The two checks are opposites. A short DID must have no '#' fragment and a full DID must
        // have one, so each check rejects the other's form with DidInvalidValueException.
        assertThrows(DidInvalidValueException.class, () -> certifier.shortDid(DID + "#DsmKeyId"));
        assertThrows(DidInvalidValueException.class, () -> certifier.fullDid(DID));
    }

    @Test
    void relyingerPersistsAndResolvesSessionTokens() {
        Relyinger relyinger = new Relyinger();
        String rid = "rid:holder:h6-rp-" + TAG;
        String targetRid = "rid:relyinger:h6-rp-" + TAG;
        String full = relyinger.tokGenSessionToken("dev-2", LoginDeviceType.WEB, rid, DID, targetRid,
                TARGET_DID, "rp.example");
        String shortToken = relyinger.tokGenShortSessionToken(LoginDeviceType.WEB, rid, targetRid);
        assertEquals(DID, relyinger.tokValidateSessionToken(full).getShortDid());
        assertTrue(relyinger.tokGetSessionTokenExpiration() > 0);

        // The full token is stored under the rid and keyed by its short token. The four reads that
        // follow get the short token from the rid, list the rid's short tokens, and map the short
        // token back to the full string and to its parsed object.
        assertTrue(relyinger.tokPersistSessionToken(rid, shortToken, full));
        assertEquals(shortToken, relyinger.tokResolveShortSessionToken(rid));
        assertEquals(List.of(shortToken), relyinger.tokResolveShortSessionTokens(rid));
        assertEquals(full, relyinger.tokResolveSessionToken(shortToken));
        assertEquals(DID, relyinger.tokResolveSessionTokenObject(shortToken).getShortDid());

        // Removal by rid and short token clears both directions: the short token no longer
        // resolves, and the rid's list is empty.
        assertTrue(relyinger.tokAntiPersistSessionToken(rid, shortToken));
        assertNull(relyinger.tokResolveSessionToken(shortToken));
        assertTrue(relyinger.tokResolveShortSessionTokens(rid).isEmpty());

        // The relying party maps against TARGET_DID, while the certifier test maps against DID.
        assertTrue(relyinger.registerRidByDid(rid, TARGET_DID));
        assertEquals(rid, relyinger.findRidByDid(TARGET_DID));
        assertTrue(relyinger.registerCidByDid("QmH6RpCid" + TAG, TARGET_DID));
        assertEquals("QmH6RpCid" + TAG, relyinger.findCidByDid(TARGET_DID));
    }
}
