/*
 * Takes AuthSessionManager through one full life cycle. Sessions are created for a DID and token
 * with a lifetime, and a lifetime of -1 makes the session expired from the start. Looking up an
 * expired session drops it and returns null, invalidating by session ID or by DID removes
 * sessions, and cleanup returns how many expired sessions it removed.
 */
package top.oblabex.core.module.session;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class AuthSessionManagerTest {

    @Test
    void createsValidatesAndInvalidatesSessions() {
        AuthSessionManager manager = new AuthSessionManager();
        String s1 = manager.createSession("did:key:zA", "tok-1", 3600, "ua", "127.0.0.1");
        manager.createSession("did:key:zA", "tok-2", 3600, "ua", "127.0.0.1");
        manager.createSession("did:key:zB", "tok-3", 3600, "ua", "127.0.0.1");
        manager.createSession("did:key:zB", "tok-old", -1, "ua", "127.0.0.1");
        // The expired session still counts until something looks it up, so four are reported.
        assertEquals(4, manager.getActiveSessionCount());

        assertEquals(s1, manager.validateSession("tok-1"));
        assertEquals("did:key:zA", manager.getDidByToken("tok-1"));
        assertNull(manager.getDidByToken("tok-old"), "an expired session gives no DID");
        assertNull(manager.validateSession("tok-old"));
        // Validating tok-old removed it, which leaves three.
        assertEquals(3, manager.getActiveSessionCount());

        manager.invalidateSession(s1);
        assertNull(manager.validateSession("tok-1"));
        assertNull(manager.getDidByToken("tok-1"));

        // Only tok-2 is left for zA after s1 was invalidated, so one session is removed.
        assertEquals(1, manager.invalidateAllSessionsForDid("did:key:zA"));
        assertNull(manager.validateSession("tok-2"));
        manager.createSession("did:key:zB", "tok-old2", -1, "ua", "127.0.0.1");
        // The new expired session is the only one cleanup removes, which leaves tok-3 as the
        // single active session.
        assertEquals(1, manager.cleanupExpiredSessions());
        assertEquals("did:key:zB", manager.getDidByToken("tok-3"));
        assertEquals(1, manager.getActiveSessionCount());
    }
}
