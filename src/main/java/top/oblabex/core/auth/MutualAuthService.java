/*
 * Guards mutual user-site authentication by first checking that the referenced challenge was
 * issued for this purpose, then delegating both signature checks to DidAuthService. The purpose
 * check only peeks at the challenge, so it is still in ChallengeManager when the delegated call
 * reads and consumes it.
 */
package top.oblabex.core.auth;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.auth.AuthRequest;
import top.oblabex.api.dto.auth.AuthResponse;
import top.oblabex.api.dto.auth.MutualAuthRequest;
import top.oblabex.api.dto.auth.MutualAuthResponse;
import top.oblabex.core.exception.AuthException;

/**
 * MutualAuthService provides mutual authentication between users and sites.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class MutualAuthService {

    private final DidAuthService didAuthService;
    private final TokenService tokenService;
    private final ChallengeManager challengeManager;

    public MutualAuthResponse authenticate(MutualAuthRequest request) {
        log.info("Starting mutual authentication for user: {}, site: {}", 
            request.getUserDid(), request.getSiteDid());

        String challengePurpose = challengeManager.getChallengePurpose(request.getChallengeId());
        // Passes if the purpose is "mutual" or equals the site DID; an unknown or consumed
        // challenge has a null purpose and fails here. getSiteDid must be non-null.
        if (!"mutual".equals(challengePurpose) && !request.getSiteDid().equals(challengePurpose)) {
            log.warn("Challenge purpose mismatch for: {}", request.getChallengeId());
            throw new AuthException("Invalid challenge for mutual authentication");
        }

        // Verifies the user signature and the site signature over the challenge
        MutualAuthResponse response = didAuthService.mutualAuthenticate(request);

        // The delegate normally throws on failure, so this is a second guard for a null or
        // unauthenticated response.
        if (response == null || !response.isAuthenticated()) {
            log.warn("Mutual authentication failed for user: {}, site: {}",
                request.getUserDid(), request.getSiteDid());
            throw new AuthException("Mutual authentication failed");
        }

        return response;
    }
}
