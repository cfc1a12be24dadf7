/*
 * Holds issued authentication challenges in memory, keyed by challenge id, each with its owning
 * DID, a purpose and an expiry. Callers store a challenge, may peek at it or its purpose, and
 * finally consume it with getAndValidate, which removes it whether or not validation passes.
 * cleanupExpired sweeps out entries that were never consumed.
 */
package top.oblabex.core.auth;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * ChallengeManager stores and manages authentication challenges,
 * together with their DID and purpose.
 */
@Slf4j
@Component
public class ChallengeManager {

    /**
     * One stored challenge; expiresAt is epoch milliseconds.
     */
    private static class ChallengeEntry {
        String challenge;
        String did;
        String purpose;
        long expiresAt;
    }

    private final Map<String, ChallengeEntry> challenges = new ConcurrentHashMap<>();

    /**
     * Store a challenge with purpose.
     */
    public void store(String challengeId, String challenge, String did, String purpose) {
        ChallengeEntry entry = new ChallengeEntry();
        entry.challenge = challenge;
        entry.did = did;
        entry.purpose = purpose;
        // Lifetime is 5 * 60 * 1000 = 300,000 ms, i.e. five minutes from storing; a repeated
        // challengeId replaces the earlier entry and its expiry.
        entry.expiresAt = System.currentTimeMillis() + (5 * 60 * 1000);
        challenges.put(challengeId, entry);
        log.debug("Stored challenge {} for DID: {}, purpose: {}", challengeId, did, purpose);
    }

    /**
     * Peeks without removing and without checking expiry, so an expired but unswept challenge is
     * still returned.
     */
    public String getChallenge(String challengeId) {
        ChallengeEntry entry = challenges.get(challengeId);
        return entry != null ? entry.challenge : null;
    }

    /**
     * Returns null for an unknown or already consumed id; expiry is not checked.
     */
    public String getChallengePurpose(String challengeId) {
        ChallengeEntry entry = challenges.get(challengeId);
        return entry != null ? entry.purpose : null;
    }

    public String getAndValidate(String challengeId, String did) {
        // Removing first makes each challenge single use: an expired or DID-mismatched attempt
        // also discards it.
        ChallengeEntry entry = challenges.remove(challengeId);
        if (entry == null) {
            log.warn("Challenge not found: {}", challengeId);
            throw new IllegalArgumentException("Invalid or expired challenge");
        }
        // Expiry is checked after removal, so the caller gets "Challenge expired" once and
        // "Invalid or expired challenge" on any retry.
        if (System.currentTimeMillis() > entry.expiresAt) {
            log.warn("Challenge expired: {}", challengeId);
            throw new IllegalArgumentException("Challenge expired");
        }
        if (!entry.did.equals(did)) {
            log.warn("Challenge DID mismatch: expected {}, got {}", entry.did, did);
            throw new IllegalArgumentException("Challenge does not belong to this DID");
        }
        log.debug("Challenge validated for DID: {}", did);
        return entry.challenge;
    }

    public void remove(String challengeId) {
        challenges.remove(challengeId);
        log.debug("Removed challenge: {}", challengeId);
    }

    public int cleanupExpired() {
        long now = System.currentTimeMillis();
        int count = 0;
        // Removing while iterating is allowed on ConcurrentHashMap, whose iterators do not throw
        // ConcurrentModificationException.
        for (Map.Entry<String, ChallengeEntry> entry : challenges.entrySet()) {
            if (now > entry.getValue().expiresAt) {
                challenges.remove(entry.getKey());
                count++;
            }
        }
        if (count > 0) {
            log.info("Cleaned up {} expired challenges", count);
        }
        return count;
    }

    public int size() {
        return challenges.size();
    }
}
