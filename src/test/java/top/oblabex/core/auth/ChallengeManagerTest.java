/*
 * Checks that ChallengeManager stores each challenge by id with its DID and purpose, and hands
 * each one out once, only to its own DID. It also checks counting, expiry cleanup and removal of
 * entries.
 */
package top.oblabex.core.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ChallengeManagerTest {

    @Test
    void storesAndValidatesChallengesOnceForTheRightDid() {
        ChallengeManager manager = new ChallengeManager();
        manager.store("c1", "nonce-1", "did:key:zUser", "login");
        manager.store("c2", "nonce-2", "did:key:zUser", "login");

        assertEquals(0, manager.cleanupExpired());
        assertEquals(2, manager.size());
        assertEquals("nonce-1", manager.getChallenge("c1"));
        assertEquals("login", manager.getChallengePurpose("c1"));
        assertEquals("nonce-1", manager.getAndValidate("c1", "did:key:zUser"));
        // A second getAndValidate for the same id throws, so a challenge can be used only once.
        assertThrows(IllegalArgumentException.class, () -> manager.getAndValidate("c1", "did:key:zUser"));

        assertThrows(IllegalArgumentException.class, () -> manager.getAndValidate("c2", "did:key:zEve"));
        // A validation that fails because of a wrong DID still removes the challenge, as this null
        // read expects.
        assertNull(manager.getChallenge("c2"));

        manager.store("c3", "nonce-3", "did:key:zUser", "login");
        manager.remove("c3");
        // With c1 consumed, c2 dropped and c3 removed, no entries are left.
        assertEquals(0, manager.size());
    }
}
