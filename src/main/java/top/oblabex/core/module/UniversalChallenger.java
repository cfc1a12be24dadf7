package top.oblabex.core.module;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.core.module.challenger.ChallengeGenerator;

/**
 * Singleton for managing challenges between users and hubs.
 *
 * <p>
 * This class provides common functionality for storing and validating challenges,
 * used in both challenge-response flows and delegated signing flows.
 * </p>
 */
@Slf4j
public final class UniversalChallenger {

    /**
     * Challenge entry holding both user and target challenge information.
     */
    private static class ChallengeEntry {
        DidAuthMethod method;
        String did;
        String challengeWcd;
        String targetDid;
        String targetChallengeWcd;
        long expiresAt;
    }

    /**
     * Map storing active challenges by challengeId.
     * The value contains user challenge, target challenge, DID, and expiration time.
     */
    private final Map<String, ChallengeEntry> challenges = new ConcurrentHashMap<>();

    static private volatile UniversalChallenger uniqueInstance = null;

    private UniversalChallenger() {
    }

    public static UniversalChallenger getInstance() {
        // Double-checked locking: the unlocked check skips the lock once set, and volatile stops
        // other threads seeing a half-built instance.
        if (uniqueInstance == null) {
            synchronized (UniversalChallenger.class) {
                if (uniqueInstance == null) {
                    uniqueInstance = new UniversalChallenger();
                }
            }
        }
        return uniqueInstance;
    }

    /**
     * Generates a challenge ID.
     *
     * @return generated challenge UUID string
     */
    public static String genChallengeId() {
        return ChallengeGenerator.genChallengeId();
    }

    /**
     * Generates a challenge WCD string.
     *
     * @param request the protocol-specific challenge request
     * @return generated WCD string
     */
    public static String genChallengeWcd(DonChallengeRequest request) {
        return ChallengeGenerator.genChallengeWcd(request);
    }

    /**
     * Stores the user and target challenge WCD strings for a challenge flow.
     *
     * @param challengeId         the challenge ID
     * @param challengeWcd        the user challenge WCD string
     * @param targetChallengeWcd  the target challenge WCD string
     * @param shortDid            the user's short DID
     * @param targetShortDid      the target's short DID
     * @param method              the specific challenge or purpose
     */
    public void storeChallengeWcd(
            String challengeId,
            String challengeWcd,
            String targetChallengeWcd,
            String shortDid,
            String targetShortDid,
            DidAuthMethod method
    ) {
        ChallengeEntry entry = new ChallengeEntry();
        entry.challengeWcd = challengeWcd;
        entry.targetChallengeWcd = targetChallengeWcd;
        entry.did = shortDid;
        entry.method = method;
        entry.targetDid = targetShortDid;
        // Each put replaces any entry under the same challengeId and restarts its five-minute
        // window.
        entry.expiresAt = System.currentTimeMillis() + 300_000; // 5 minutes TTL
        challenges.put(challengeId, entry);

        if (method != null && method.isMutual()) {
            log.debug("Stored challenge[{}] into the cache for the DID[{}], method[{}] and target[{}].", challengeId, shortDid, method, targetShortDid);
        } else {
            log.debug("Stored challengeId[{}] into the cache for the DID[{}] and method[{}].", challengeId, shortDid, method, targetShortDid);
        }

    }

    /**
     * Gets the user challenge WCD string for the given challenge ID.
     * Does NOT remove the challenge from storage.
     *
     * @param challengeId the challenge ID
     * @return the user challenge WCD string, or null if not found
     */
    public String getChallengeWcd(String challengeId) {
        // Plain reads never check expiresAt, so an expired entry is still returned until it is
        // consumed or cleaned up.
        ChallengeEntry entry = challenges.get(challengeId);
        return entry != null ? entry.challengeWcd : null;
    }

    /**
     * Gets the target challenge WCD string for the given challenge ID.
     * Does NOT remove the challenge from storage.
     *
     * @param challengeId the challenge ID
     * @return the target challenge WCD string, or null if not found
     */
    public String getTargetChallengeWcd(String challengeId) {
        ChallengeEntry entry = challenges.get(challengeId);
        return entry != null ? entry.targetChallengeWcd : null;
    }

    /**
     * Gets the signature purpose for the given challenge ID.
     * Does NOT remove the challenge from storage.
     *
     * @param challengeId the challenge ID
     * @return the signature purpose, or null if not found
     */
    public DidAuthMethod getChallengePurpose(String challengeId) {
        ChallengeEntry entry = challenges.get(challengeId);
        return entry != null ? entry.method : null;
    }

    /**
     * Gets and validates the user challenge WCD string.
     * Also validates that the challenge belongs to the given DID.
     * Removes the challenge after retrieval.
     *
     * @param challengeId the challenge ID
     * @param shortDid    the expected DID
     * @return the user challenge WCD string
     * @throws IllegalArgumentException if challenge not found, expired, or DID mismatch
     */
    public String getAndValidateChallengeWcd(String challengeId, String shortDid) {
        // The entry is removed before any check, so it is single-use: a failed attempt (expired or
        // wrong DID) consumes it too. A concurrent second call gets null.
        ChallengeEntry entry = challenges.remove(challengeId);

        if (entry == null) {
            log.warn("User challenge not found: {}", challengeId);
            throw new IllegalArgumentException("Invalid or expired user challenge");
        }

        // Strictly greater, so a challenge is still accepted at exactly expiresAt. Expired entries
        // stay in the map until removed here or by cleanupExpired.
        if (System.currentTimeMillis() > entry.expiresAt) {
            log.warn("User challenge expired: {}", challengeId);
            throw new IllegalArgumentException("User challenge expired");
        }

        if (!entry.did.equals(shortDid)) {
            log.warn("User challenge DID mismatch: expected[{}], got[{}]", entry.did, shortDid);
            throw new IllegalArgumentException("User challenge does not belong to this DID");
        }

        log.debug("User challenge validated for the DID[{}].", shortDid);
        return entry.challengeWcd;
    }

    /**
     * Gets and validates the target challenge WCD string.
     * Also validates that the challenge belongs to the given target DID.
     * Removes the challenge after retrieval.
     *
     * @param challengeId    the challenge ID
     * @param targetShortDid the expected target DID
     * @return the target challenge WCD string
     * @throws IllegalArgumentException if challenge not found, expired, or DID mismatch
     */
    public String getAndValidateTargetChallengeWcd(String challengeId, String targetShortDid) {
        // This method shares the entry with getAndValidateChallengeWcd. Whichever runs first
        // consumes it, and the other then fails as not found.
        ChallengeEntry entry = challenges.remove(challengeId);

        if (entry == null) {
            log.warn("Target challenge not found: {}", challengeId);
            throw new IllegalArgumentException("Invalid or expired target challenge");
        }

        if (System.currentTimeMillis() > entry.expiresAt) {
            log.warn("Target challenge expired: {}", challengeId);
            throw new IllegalArgumentException("Target challenge expired");
        }

        // Entries stored without a target DID always fail here, as does a null targetShortDid.
        if (entry.targetDid == null || !entry.targetDid.equals(targetShortDid)) {
            log.warn("Target challenge DID mismatch: expected[{}], got[{}]", entry.targetDid, targetShortDid);
            throw new IllegalArgumentException("Target challenge does not belong to this DID");
        }

        log.debug("Target challenge validated for the DID[{}].", targetShortDid);
        return entry.targetChallengeWcd;
    }

    /**
     * Removes a challenge from storage by challengeId.
     *
     * @param challengeId the challenge ID
     */
    public void removeChallengeWcd(String challengeId) {
        challenges.remove(challengeId);
        log.debug("Removed challenge by challengeId: {}", challengeId);
    }

    /**
     * Cleans up expired challenges.
     * Should be called periodically.
     *
     * @return count of removed challenges
     */
    public int cleanupExpired() {
        long now = System.currentTimeMillis();
        int count = 0;

        // Iterating a ConcurrentHashMap while removing from it does not throw. Entries stored
        // during the loop may or may not be seen.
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

    /**
     * Gets the current count of active challenges.
     *
     * @return number of active challenges
     */
    public int size() {
        // The count includes entries that have expired but are not yet cleaned up.
        return challenges.size();
    }
}
