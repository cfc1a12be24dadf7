package top.oblabex.core.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.DidAuthMethod;

class UniversalChallengerTest {

    private final UniversalChallenger challenger = UniversalChallenger.getInstance();

    @Test
    void storesAndValidatesChallengesOnceForTheRightDid() {
        String id = UniversalChallenger.genChallengeId();
        UUID.fromString(id);
        String wcd = UniversalChallenger.genChallengeWcd(new DonChallengeRequest());
        String targetWcd = UniversalChallenger.genChallengeWcd(new DonChallengeRequest());
        assertNotEquals(wcd, targetWcd);
        assertNotEquals(id, UniversalChallenger.genChallengeId());

        challenger.storeChallengeWcd(id, wcd, targetWcd, "did:key:zUser", "did:key:zHub", DidAuthMethod.MUTUAL);
        challenger.cleanupExpired();
        assertEquals(wcd, challenger.getChallengeWcd(id));
        assertEquals(targetWcd, challenger.getTargetChallengeWcd(id));
        assertEquals(DidAuthMethod.MUTUAL, challenger.getChallengePurpose(id));
        assertEquals(wcd, challenger.getAndValidateChallengeWcd(id, "did:key:zUser"));
        assertThrows(IllegalArgumentException.class, () -> challenger.getAndValidateChallengeWcd(id, "did:key:zUser"));
        assertNull(challenger.getChallengeWcd(id));

        // a wrong DID is refused and consumes the challenge
        String other = UniversalChallenger.genChallengeId();
        challenger.storeChallengeWcd(other, wcd, targetWcd, "did:key:zUser", "did:key:zHub", DidAuthMethod.MUTUAL);
        assertThrows(IllegalArgumentException.class, () -> challenger.getAndValidateChallengeWcd(other, "did:key:zEve"));
        assertThrows(IllegalArgumentException.class, () -> challenger.getAndValidateChallengeWcd(other, "did:key:zUser"));

        String target = UniversalChallenger.genChallengeId();
        challenger.storeChallengeWcd(target, wcd, targetWcd, "did:key:zUser", "did:key:zHub", DidAuthMethod.MUTUAL);
        assertEquals(targetWcd, challenger.getAndValidateTargetChallengeWcd(target, "did:key:zHub"));

        String removed = UniversalChallenger.genChallengeId();
        challenger.storeChallengeWcd(removed, wcd, null, "did:key:zUser", null, DidAuthMethod.ONE_WAY);
        challenger.removeChallengeWcd(removed);
        assertNull(challenger.getChallengePurpose(removed));
    }
}
