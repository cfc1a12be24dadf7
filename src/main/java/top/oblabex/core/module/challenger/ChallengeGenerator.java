package top.oblabex.core.module.challenger;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;

import top.oblabex.api.dto.certifier.DonChallengeRequest;

/**
 * Generates challenge ids and challenge WCDs (nonces with context data).
 */
public final class ChallengeGenerator {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int NONCE_BYTES = 32;

    private ChallengeGenerator() {
    }

    /**
     * A new challenge id: a random UUID string.
     */
    public static String genChallengeId() {
        return UUID.randomUUID().toString();
    }

    /**
     * A new challenge WCD: the current epoch milliseconds, a dot, and a 256-bit random nonce in
     * base64url without padding. The request carries no data that goes into it.
     */
    public static String genChallengeWcd(DonChallengeRequest request) {
        byte[] nonce = new byte[NONCE_BYTES];
        RANDOM.nextBytes(nonce);
        return System.currentTimeMillis() + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(nonce);
    }
}
