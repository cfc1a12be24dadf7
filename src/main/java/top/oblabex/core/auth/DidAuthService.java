/*
 * Runs challenge-response authentication for DIDs. generateChallenge issues a random challenge
 * stored in ChallengeManager; authenticate consumes it, resolves the DID document through
 * UniversalResolver, picks the first authentication key and checks the signature over the
 * challenge with SignatureVerifier before issuing access and refresh tokens from TokenService.
 * mutualAuthenticate runs the user path, then verifies the site DID's signature over the same
 * challenge and issues a joint token. Failures surface as exceptions, not as unauthenticated
 * responses.
 */
package top.oblabex.core.auth;

import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

import top.oblabex.api.dto.auth.AuthRequest;
import top.oblabex.api.dto.auth.AuthResponse;
import top.oblabex.api.dto.auth.ChallengeRequest;
import top.oblabex.api.dto.auth.ChallengeResponse;
import top.oblabex.api.dto.auth.MutualAuthRequest;
import top.oblabex.api.dto.auth.MutualAuthResponse;
import top.oblabex.api.dto.resolver.ResolutionRequest;
import top.oblabex.api.dto.resolver.ResolutionResult;
import top.oblabex.api.model.DidDocument;
import top.oblabex.api.model.VerificationMethod;
import top.oblabex.core.exception.AuthException;
import top.oblabex.core.resolver.UniversalResolver;

@Slf4j
@Service
@RequiredArgsConstructor
public class DidAuthService {

    private final UniversalResolver resolver;
    private final ChallengeManager challengeManager;
    private final TokenService tokenService;
    private final SignatureVerifier signatureVerifier;

    /**
     * One SecureRandom is reused for all challenges; it is safe for concurrent use.
     */
    private final SecureRandom secureRandom = new SecureRandom();

    public ChallengeResponse generateChallenge(ChallengeRequest request) {
        String challengeId = UUID.randomUUID().toString();
        // 32 random bytes encode to a 44-character Base64 string, which is the exact text the
        // client must sign.
        byte[] challengeBytes = new byte[32];
        secureRandom.nextBytes(challengeBytes);
        String challenge = Base64.getEncoder().encodeToString(challengeBytes);

        challengeManager.store(challengeId, challenge, request.getDid(), request.getPurpose());

        log.info("Generated challenge for DID: {}, purpose: {}", request.getDid(), request.getPurpose());

        // The reported expiry is computed separately from ChallengeManager's own 300,000 ms
        // deadline, so the two can differ by a few milliseconds.
        return ChallengeResponse.builder()
            .challengeId(challengeId)
            .challenge(challenge)
            .expiresAt(Instant.now().plusSeconds(300).toString())
            .build();
    }

    public AuthResponse authenticate(AuthRequest request) {
        // Consumes the challenge before anything else; a bad id, expiry or DID mismatch throws
        // IllegalArgumentException rather than AuthException.
        String challenge = challengeManager.getAndValidate(request.getChallengeId(), request.getDid());

        ResolutionResult resolutionResult = resolver.resolve(
            ResolutionRequest.builder().did(request.getDid()).build()
        );

        DidDocument document = resolutionResult.getDidDocument();
        if (document == null) {
            throw new AuthException("DID not found or cannot be resolved: " + request.getDid());
        }

        String publicKey = extractAuthenticationPublicKey(document);
        if (publicKey == null) {
            throw new AuthException("No authentication public key found for DID: " + request.getDid());
        }

        // The signature is checked over the Base64 challenge text, not the decoded random bytes,
        // using the algorithm named by the client.
        boolean isValid = signatureVerifier.verify(
            request.getSignature(),
            challenge,
            publicKey,
            request.getAlgorithm()
        );

        if (!isValid) {
            log.warn("Invalid signature for DID: {}", request.getDid());
            throw new AuthException("Invalid signature");
        }

        // Tokens are issued only after the signature passes; the 3600 seconds in expiresIn is set
        // here, independently of TokenService.
        String token = tokenService.generateToken(request.getDid());
        String refreshToken = tokenService.generateRefreshToken(request.getDid());

        log.info("Authentication successful for DID: {}", request.getDid());

        return AuthResponse.builder()
            .authenticated(true)
            .accessToken(token)
            .tokenType("Bearer")
            .expiresIn(3600L)
            .refreshToken(refreshToken)
            .did(request.getDid())
            .build();
    }

    public MutualAuthResponse mutualAuthenticate(MutualAuthRequest request) {
        // Verify the user first
        AuthRequest userAuth = AuthRequest.builder()
            .did(request.getUserDid())
            .challengeId(request.getChallengeId())
            .signature(request.getUserSignature())
            .build();

        // Read the challenge before user authentication consumes it
        String siteChallenge = challengeManager.getChallenge(request.getChallengeId());

        // The returned AuthResponse is ignored: success means no exception, and the tokens it
        // generated are not used.
        authenticate(userAuth);

        ResolutionResult siteResult = resolver.resolve(
            ResolutionRequest.builder().did(request.getSiteDid()).build()
        );

        DidDocument siteDocument = siteResult.getDidDocument();
        if (siteDocument == null) {
            throw new AuthException("Site DID not found: " + request.getSiteDid());
        }

        String sitePublicKey = extractAuthenticationPublicKey(siteDocument);
        if (sitePublicKey == null) {
            throw new AuthException("No authentication public key found for site DID: " + request.getSiteDid());
        }

        // The site's signature is over the same challenge string the user signed, and its
        // algorithm is fixed to Ed25519 whatever key type the site document holds.
        boolean siteValid = signatureVerifier.verify(
            request.getSiteChallengeSignature(),
            siteChallenge,
            sitePublicKey,
            "Ed25519"
        );

        if (!siteValid) {
            log.warn("Site signature verification failed for DID: {}", request.getSiteDid());
            throw new AuthException("Site signature verification failed");
        }

        // The mutual token names both DIDs.
        String token = tokenService.generateMutualToken(request.getUserDid(), request.getSiteDid());

        log.info("Mutual authentication successful for user: {}, site: {}",
            request.getUserDid(), request.getSiteDid());

        return MutualAuthResponse.builder()
            .authenticated(true)
            .accessToken(token)
            .userDid(request.getUserDid())
            .siteDid(request.getSiteDid())
            .expiresIn(3600L)
            .build();
    }

    /**
     * Uses only the first authentication entry, cast to a String id and looked up among the
     * document's verification methods. The key is taken from publicKeyMultibase, else
     * publicKeyBase58, else the JWK "x" member; null means no usable key, and callers turn that
     * into an AuthException.
     */
    private String extractAuthenticationPublicKey(DidDocument document) {
        if (document.getAuthentication() == null || document.getAuthentication().isEmpty()) {
            log.warn("No authentication method found in DID Document");
            return null;
        }

        String keyRef = (String) document.getAuthentication().get(0);
        VerificationMethod vm = document.getVerificationMethod(keyRef);

        if (vm == null) {
            log.warn("Verification method not found for reference: {}", keyRef);
            return null;
        }

        if (vm.getPublicKeyMultibase() != null) {
            return vm.getPublicKeyMultibase();
        }

        if (vm.getPublicKeyBase58() != null) {
            return vm.getPublicKeyBase58();
        }

        if (vm.getPublicKeyJwk() != null && vm.getPublicKeyJwk().containsKey("x")) {
            return (String) vm.getPublicKeyJwk().get("x");
        }

        return null;
    }
}
