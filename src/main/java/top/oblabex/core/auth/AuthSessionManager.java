package top.oblabex.core.auth;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Manages authenticated sessions, keyed by sessionId and looked up by access token.
 */
@Slf4j
@Component
public class AuthSessionManager {

    /**
     * Times are epoch milliseconds.
     */
    private static class SessionEntry {
        String did;
        String token;
        long createdAt;
        long expiresAt;
        String userAgent;
        String ipAddress;
    }

    /**
     * Both maps must change together. Every removal from sessions also removes the token's entry
     * in tokenToSessionId.
     */
    private final Map<String, SessionEntry> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> tokenToSessionId = new ConcurrentHashMap<>();

    /**
     * Creates a new authenticated session and returns the sessionId.
     */
    public String createSession(String did, String token, long expiresIn, String userAgent, String ipAddress) {
        SessionEntry entry = new SessionEntry();
        entry.did = did;
        entry.token = token;
        entry.createdAt = System.currentTimeMillis();
        // expiresIn is in seconds, so 3600 gives an expiry 3,600,000 ms after creation.
        entry.expiresAt = System.currentTimeMillis() + (expiresIn * 1000);
        entry.userAgent = userAgent;
        entry.ipAddress = ipAddress;

        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, entry);
        // If a token is reused, it now points only to the newest session. The older session stays
        // in sessions until it expires or is invalidated.
        tokenToSessionId.put(token, sessionId);

        log.info("Created session {} for DID: {}", sessionId, did);
        return sessionId;
    }

    /**
     * Validates an access token and returns the sessionId if valid.
     */
    public String validateSession(String token) {
        String sessionId = tokenToSessionId.get(token);
        if (sessionId == null) {
            return null;
        }

        SessionEntry entry = sessions.get(sessionId);
        // The token mapping outlived its session, so it is dropped.
        if (entry == null) {
            tokenToSessionId.remove(token);
            return null;
        }

        // Strictly greater, so a session is still valid at exactly expiresAt.
        if (System.currentTimeMillis() > entry.expiresAt) {
            invalidateSession(sessionId);
            return null;
        }

        return sessionId;
    }

    /**
     * Invalidates a session by sessionId.
     */
    public void invalidateSession(String sessionId) {
        SessionEntry entry = sessions.remove(sessionId);
        if (entry != null) {
            tokenToSessionId.remove(entry.token);
            log.info("Invalidated session: {}", sessionId);
        }
    }

    /**
     * Invalidates all sessions for a given DID.
     */
    public int invalidateAllSessionsForDid(String did) {
        int count = 0;
        // ConcurrentHashMap iteration tolerates removal during the loop without
        // ConcurrentModificationException.
        for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
            if (entry.getValue().did.equals(did)) {
                tokenToSessionId.remove(entry.getValue().token);
                sessions.remove(entry.getKey());
                count++;
            }
        }
        log.info("Invalidated {} sessions for DID: {}", count, did);
        return count;
    }

    /**
     * Gets the DID associated with a token.
     */
    public String getDidByToken(String token) {
        // An expired session yields null, as in validateSession, even before a cleanup removes it.
        String sessionId = tokenToSessionId.get(token);
        if (sessionId == null) return null;
        SessionEntry entry = sessions.get(sessionId);
        return entry != null && System.currentTimeMillis() <= entry.expiresAt ? entry.did : null;
    }

    /**
     * Returns the number of active sessions.
     */
    public int getActiveSessionCount() {
        // Includes sessions that have expired but not yet been cleaned up.
        return sessions.size();
    }

    /**
     * Cleans up expired sessions.
     */
    public int cleanupExpiredSessions() {
        long now = System.currentTimeMillis();
        int count = 0;
        for (Map.Entry<String, SessionEntry> entry : sessions.entrySet()) {
            if (now > entry.getValue().expiresAt) {
                tokenToSessionId.remove(entry.getValue().token);
                sessions.remove(entry.getKey());
                count++;
            }
        }
        if (count > 0) {
            log.info("Cleaned up {} expired sessions", count);
        }
        return count;
    }
}
