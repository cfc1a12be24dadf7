package top.oblabex.core.service;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.dto.certifier.DonChallengeRequest;
import top.oblabex.api.enums.DidAuthMethod;
import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.DidSkillType;
import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.exception.DidNotFoundSkillException;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidAuthReceipt;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.api.model.DidSkill;
import top.oblabex.core.module.UniversalChallenger;
import top.oblabex.core.module.UniversalTokenizer;
import top.oblabex.core.module.UniversalTranslator;
import top.oblabex.core.service.skill.DidEmbeddedSkillKit;

/**
 * DID certifier and service superclass.
 *
 * <p><b>This class can be inherited to implement a certifier that issues
 * challenges and tokens and verifies signatures.</b></p>
 *
 * @see DidServiceSupported
 */
@Slf4j
public abstract class DidCertifierService extends DidServiceSupported {
	/**
	 * Current embedded Agent SPI.
	 */
	private final DidEmbeddedSkillKit embeddedSkillKit;
	/**
	 * Universal challenge utility.
	 */
	private final UniversalChallenger universalChallenger;
	/**
	 * Universal tokenizer utility.
	 */
	private final UniversalTokenizer universalTokenizer;
	/**
	 * Universal translator utility.
	 */
	private final UniversalTranslator universalTranslator;

	/**
	 * Construct this class.
	 */
	protected DidCertifierService() {
		// Every skill run passes curSideEnd(), so the embedded skills see this service as the
		// CERTIFIER side.
		super(DidSideEnd.CERTIFIER);
		// The skill kit, challenger and tokenizer come from getInstance(), while the translator
		// below is built anew for each service object.
		this.embeddedSkillKit = DidEmbeddedSkillKit.getInstance();
		this.universalChallenger = UniversalChallenger.getInstance();
		this.universalTokenizer = UniversalTokenizer.getInstance();
		this.universalTranslator = new UniversalTranslator();
	}

	/**
	 * Generate a challenge ID.
	 *
	 * @return Challenge ID string
	 */
	protected String chaGenChallengeId() {
		// This is a static call that does not touch the challenger field held by this object.
		return UniversalChallenger.genChallengeId();
	}

	/**
	 * Generate a challenge WCD through the incoming DTO request.
	 *
	 * @param request DTO request
	 * @return Challenge WCD string
	 */
	protected String chaGenChallengeWcd(DonChallengeRequest request) {
		// This is also static; the WCD is derived only from the request DTO.
		return UniversalChallenger.genChallengeWcd(request);
	}

	/**
	 * Get the challenge WCD and validate the incoming short DID.
	 *
	 * @param challengeId     Challenge ID
	 * @param shortDid        Short DID
	 * @return Challenge WCD string
	 */
	public String chaGetAndValidateChallengeWcd(String challengeId, String shortDid) {
		// The short DID check is done by the challenger against the data stored with this
		// challenge ID.
		return this.universalChallenger.getAndValidateChallengeWcd(challengeId, shortDid);
	}

	/**
	 * Get the challenge WCD from the behind storage.
	 *
	 * @param challengeId Challenge ID
	 * @return Challenge WCD string
	 */
	public String chaGetChallengeWcd(String challengeId) {
		return this.universalChallenger.getChallengeWcd(challengeId);
	}

	/**
	 * Get the target challenge WCD from the behind storage.
	 *
	 * @param challengeId Challenge ID
	 * @return Target challenge WCD string
	 */
	public String chaGetTargetChallengeWcd(String challengeId) {
		return this.universalChallenger.getTargetChallengeWcd(challengeId);
	}

	/**
	 * Get the challenge purpose method.
	 *
	 * @param challengeId Challenge ID
	 * @return Challenge purpose method
	 */
	public DidAuthMethod chaGetChallengePurpose(String challengeId) {
		return this.universalChallenger.getChallengePurpose(challengeId);
	}

	/**
	 * Remove a challenge ID (and challenge WCD).
	 *
	 * @param challengeId Challenge ID
	 */
	public void chaRemoveChallengeWcd(String challengeId) {
		this.universalChallenger.removeChallengeWcd(challengeId);
	}

	/**
	 * Store the challenge ID and related parameters.
	 *
	 * @param challengeId       	Challenge ID
	 * @param challengeWcd      	Challenge WCD
	 * @param targetChallengeWcd	Target challenge WCD
	 * @param shortDid          	Short DID of the initiator
	 * @param targetShortDid    	Short DID of the target
	 * @param method            	Challenge purpose method
	 * @see #chaGenChallengeId()
	 * @see #chaGenChallengeWcd(DonChallengeRequest)
	 * @see DonChallengeRequest
	 * @see DidAuthMethod
	 */
	protected void chaStoreChallengeWcd(String challengeId, String challengeWcd, 
											String targetChallengeWcd, String shortDid, 
											String targetShortDid, DidAuthMethod method) {
		// All five identifiers are plain Strings, so swapping initiator and target or the two WCDs
		// still compiles; keep the order the challenger expects.
		this.universalChallenger.storeChallengeWcd(challengeId, challengeWcd, targetChallengeWcd, 
														shortDid, targetShortDid, method);
	}

	/**
	 * Generate one-way relay access token (unary authentication).
	 *
	 * @param shortDid       	Short DID of the initiator
	 * @param targetShortDid 	Short DID of the target
	 * @param targetDomain   	Domain of the target
	 * @return One-way access token
	 */
	public String tokGenOneWayAccessToken(String shortDid, String targetShortDid, String targetDomain) {
		// The one-way and mutual generators share the same (initiator, target, domain) String
		// signature, so argument order is not checked by the compiler.
		return this.universalTokenizer.generateOneWayAccessToken(shortDid, targetShortDid, targetDomain);
	}

	/**
	 * Generate one-way relay refresh token (unary authentication).
	 *
	 * @param shortDid       	Short DID of the initiator
	 * @param targetShortDid 	Short DID of the target
	 * @param targetDomain   	Domain of the target
	 * @return One-way refresh token
	 */
	public String tokGenOneWayRefreshToken(String shortDid, String targetShortDid, String targetDomain) {
		return this.universalTokenizer.generateOneWayRefreshToken(shortDid, targetShortDid, targetDomain);
	}

	/**
	 * Generate mutual relay access token (dual authentication).
	 *
	 * @param shortDid       	Short DID of the initiator
	 * @param targetShortDid 	Short DID of the target
	 * @param targetDomain   	Domain of the target
	 * @return Mutual access token
	 */
	public String tokGenMutualAccessToken(String shortDid, String targetShortDid, String targetDomain) {
		// This mutual variant takes the same arguments as the one-way one; only the tokenizer
		// method differs.
		return this.universalTokenizer.generateMutualAccessToken(shortDid, targetShortDid, targetDomain);
	}

	/**
	 * Generate mutual relay refresh token (dual authentication).
	 *
	 * @param shortDid       	Short DID of the initiator
	 * @param targetShortDid 	Short DID of the target
	 * @param targetDomain   	Domain of the target
	 * @return Mutual refresh token
	 */
	public String tokGenMutualRefreshToken(String shortDid, String targetShortDid, String targetDomain) {
		return this.universalTokenizer.generateMutualRefreshToken(shortDid, targetShortDid, targetDomain);
	}

	/**
	 * Generate a session token.
	 *
	 * @param loginDeviceId  	Login device identifier
	 * @param deviceType     	Login device type
	 * @param rid            	RID of the initiator
	 * @param shortDid       	Short DID of the initiator
	 * @param targetRid      	RID of the target
	 * @param targetShortDid 	Short DID of the target
	 * @param targetDomain   	Domain of the target
	 * @return Session token
	 */
	public String tokGenSessionToken(String loginDeviceId, LoginDeviceType deviceType, 
										String rid, String shortDid, String targetRid, 
										String targetShortDid, String targetDomain) {
		// This overload carries no login user fields; use the nine-argument form when the token
		// must hold user ID and name.
		return this.universalTokenizer.generateSessionToken(loginDeviceId, deviceType, rid, 
																shortDid, targetRid, targetShortDid, 
																targetDomain);
	}

	/**
	 * Generate a session token.
	 *
	 * @param loginDeviceId     Login device identifier
	 * @param deviceType        Login device type
	 * @param rid               RID of the initiator
	 * @param shortDid          Short DID of the initiator
	 * @param targetRid         RID of the target
	 * @param targetShortDid    Short DID of the target
	 * @param targetDomain      Domain of the target
	 * @param loginUserId       ID of the login user
	 * @param loginUserName     Name of the login user
	 * @return Session token
	 */
	public String tokGenSessionToken(String loginDeviceId, LoginDeviceType deviceType, 
										String rid, String shortDid, String targetRid, 
										String targetShortDid, String targetDomain, 
										String loginUserId, String loginUserName) {
		return this.universalTokenizer.generateSessionToken(loginDeviceId, deviceType, rid, 
																shortDid, targetRid, targetShortDid, 
																targetDomain, loginUserId, loginUserName);
	}

	/**
	 * Generate a short session token.
	 *
	 * @param deviceType        Login device type
	 * @param rid               RID of the initiator
	 * @param targetRid         RID of the target
	 * @return Short session token
	 */
	public String tokGenShortSessionToken(LoginDeviceType deviceType, 
											String rid, String targetRid) {
		// The short form takes only the device type and the two RIDs, with no DIDs or domain.
		return this.universalTokenizer.generateShortSessionToken(deviceType, 
																	rid, targetRid);
	}

	/**
	 * Get expiration time of the access token.
	 *
	 * @return Expiration time
	 */
	public Long tokGetAccessTokenExpiration() {
		return this.universalTokenizer.getAccessTokenExpiration();
	}

	/**
	 * Get expiration time of the refresh token.
	 *
	 * @return Expiration time
	 */
	public Long tokGetRefreshTokenExpiration() {
		return this.universalTokenizer.getRefreshTokenExpiration();
	}

	/**
	 * Get expiration time of the session token.
	 *
	 * @return Expiration time
	 */
	public Long tokGetSessionTokenExpiration() {
		return this.universalTokenizer.getSessionTokenExpiration();
	}

	/**
	 * Refresh the one-way relay access token.
	 *
	 * @param refreshToken    One-way refresh token
	 * @return New unary access token
	 */
	public String tokRefreshOneWayAccessToken(String refreshToken) {
		// The refresh token must come from the one-way generator; mutual refresh tokens go through
		// tokRefreshMutualAccessToken.
		return this.universalTokenizer.refreshOneWayAccessToken(refreshToken);
	}

	/**
	 * Refresh the mutual relay access token.
	 *
	 * @param refreshToken    Mutual refresh token
	 * @return New mutual access token
	 */
	public String tokRefreshMutualAccessToken(String refreshToken) {
		return this.universalTokenizer.refreshMutualAccessToken(refreshToken);
	}

	/**
	 * Validate the raw access token text.
	 *
	 * @param accessToken Raw access token text
	 * @return {@code DidAccessToken} instance
	 * @see DidAccessToken
	 */
	public DidAccessToken tokValidateAccessToken(String accessToken) {
		return this.universalTokenizer.validateAccessToken(accessToken);
	}

	/**
	 * Validate the raw refresh token text.
	 *
	 * @param refreshToken	Raw refresh token text
	 * @return {@code DidRefreshToken} instance
	 * @see DidRefreshToken
	 */
	public DidRefreshToken tokValidateRefreshToken(String refreshToken) {
		return this.universalTokenizer.validateRefreshToken(refreshToken);
	}

	/**
	 * Validate the raw session token text.
	 *
	 * @param sessionToken Raw session token text
	 * @return {@code DidSessionToken} instance
	 * @see DidSessionToken
	 */
	public DidSessionToken tokValidateSessionToken(String sessionToken) {
		return this.universalTokenizer.validateSessionToken(sessionToken);
	}

	/**
	 * Verify the signature of the DID holder.
	 *
	 * @param shortDid       	Short DID of the holder
	 * @param keyId          	Key ID
	 * @param challengeWcd   	Challenge WCD
	 * @param signature      	Signature
	 * @param targetShortDid 	Target DID
	 * @param targetDomain   	Target domain
	 * @return {@link DidAuthReceipt} instance
	 * @see DidAuthReceipt
	 */
	protected DidAuthReceipt sigVerifyNonceSignature(String shortDid, String keyId, 
														String challengeWcd,  String signature, 
														String targetShortDid, String targetDomain) {
		// Input checks run before the skill lookup, so bad input fails with an argument or value
		// exception even when no skill is registered.
		super.checkShortDid(shortDid);
		super.checkStringIfEmpty(challengeWcd, "challengeWcd");
		super.checkStringIfEmpty(signature, "signature");
		// A null, empty or whitespace-only keyId selects verification with the master key.
		DidSkillType skillType = DidSkillType.NONCE_SIGNATURE_VERIFY_MASTER_KEY;
		if (keyId != null && (!keyId.trim().isEmpty())) {
			skillType = DidSkillType.NONCE_SIGNATURE_VERIFY_KEY_ID;
		}
		DidAuthReceipt result = null;
		// The kit is asked for a skill typed to return DidAuthReceipt; the type comes only from
		// this declaration.
		Optional<DidSkill<DidAuthReceipt>> optSkill = this.embeddedSkillKit.findByType(skillType);
		if (optSkill.isPresent()) {
			// This repeats the blank test from above so the argument list always matches the
			// chosen skill type. The key-ID skill takes keyId right after shortDid; the master-key
			// skill omits it.
			if (keyId != null && (!keyId.trim().isEmpty())) {
				result = optSkill.get().run(super.curSideEnd(), shortDid, keyId, 
												challengeWcd, signature, targetShortDid, 
												targetDomain);
			} else {
				result = optSkill.get().run(super.curSideEnd(), shortDid, challengeWcd, 
												signature, targetShortDid, targetDomain);
			}
			return result;
		}
		// This is reached only when no skill is registered for the chosen type, and the message
		// names that type.
		throw new DidNotFoundSkillException(skillType.name());
	}

	/**
	 * Store the CID for the specified DID, and translate them.
	 *
	 * @param cid 		Channel ID (CID)
	 * @param shortDid 	Short DID
	 * @return If storage performed successfully
	 */
	public boolean registerCidByDid(String cid, String shortDid) {
		// The mapping is kept by this service's own UniversalTranslator instance.
		return this.universalTranslator.registerCidByDid(cid, shortDid);
	}

	/**
	 * Find the related CID through the specified DID.
	 *
	 * @param shortDid Short DID
	 * @return the related CID string
	 */
	public String findCidByDid(String shortDid) {
		return this.universalTranslator.findCidByDid(shortDid);
	}

	/**
	 * Store the RID for the specified DID, and translate them.
	 *
	 * @param rid 		Remote client ID (RID)
	 * @param shortDid 	Short DID
	 * @return If storage performed successfully
	 */
	public boolean registerRidByDid(String rid, String shortDid) {
		// The returned boolean reports the translator's result, and nothing here throws on
		// failure.
		return this.universalTranslator.registerRidByDid(rid, shortDid);
	}

	/**
	 * Find the related RID through the specified DID.
	 *
	 * @param shortDid Short DID
	 * @return the related RID string
	 */
	public String findRidByDid(String shortDid) {
		return this.universalTranslator.findRidByDid(shortDid);
	}
}
