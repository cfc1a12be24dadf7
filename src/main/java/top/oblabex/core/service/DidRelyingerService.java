package top.oblabex.core.service;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.enums.LoginDeviceType;
import top.oblabex.api.model.DidAccessToken;
import top.oblabex.api.model.DidRefreshToken;
import top.oblabex.api.model.DidSessionToken;
import top.oblabex.core.module.UniversalTokenizer;
import top.oblabex.core.module.UniversalTranslator;

/**
 * DID relying and service superclass.
 *
 * <p><b>This class can be inherited to implement a DID-based RP.</b></p>
 *
 * @see DidServiceSupported
 */
@Slf4j
public abstract class DidRelyingerService extends DidServiceSupported {
	/**
	 * Universal tokenizer utility.
	 */
	private final UniversalTokenizer universalTokenizer;
	/**
	 * Universal translator utility.
	 */
	private final UniversalTranslator universalTranslator;

	protected DidRelyingerService() {
		// Skills and tokens handled here belong to the RELYINGER side.
		super(DidSideEnd.RELYINGER);
		this.universalTokenizer = UniversalTokenizer.getInstance();
		// Each relying service gets its own translator instance, but the tokenizer from
		// getInstance().
		this.universalTranslator = new UniversalTranslator();
	}

	/**
	 * Generate a session token.
	 *
	 * @param loginDeviceId  Login device identifier
	 * @param deviceType     Login device type
	 * @param rid            RID of the initiator
	 * @param shortDid       Short DID of the initiator
	 * @param targetRid      RID of the target
	 * @param targetShortDid Short DID of the target
	 * @param targetDomain   Domain of the target
	 * @return Session token
	 */
	public String tokGenSessionToken(String loginDeviceId, LoginDeviceType deviceType, 
										String rid, String shortDid, String targetRid, 
										String targetShortDid, String targetDomain) {
		return this.universalTokenizer.generateSessionToken(loginDeviceId, deviceType, 
																rid, shortDid, targetRid, 
																targetShortDid, targetDomain);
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
		return this.universalTokenizer.generateSessionToken(loginDeviceId, deviceType, 
																rid, shortDid, targetRid, 
																targetShortDid, targetDomain, 
																loginUserId, loginUserName);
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
		return this.universalTokenizer.generateShortSessionToken(deviceType, rid, targetRid);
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
	 * @param refreshToken Raw refresh token text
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
	 * Persist the full session token, and map to a short session token.
	 *
	 * @param rid               RID of the initiator
	 * @param shortSessionToken Short session token
	 * @param completeSessionToken Full session token
	 * @see DidSessionToken
	 * @return Successful storage
	 */
	public boolean tokPersistSessionToken(String rid, String shortSessionToken, String completeSessionToken) {
		// This stores the complete token under the short token for this RID. It pairs with
		// tokAntiPersistSessionToken, which removes it by the same RID and short token.
		return this.universalTokenizer.persistSessionToken(rid, shortSessionToken, completeSessionToken);
	}

	/**
	 * Anti-persist the session token that has been persisted.
	 *
	 * @param rid               RID of the initiator
	 * @param shortSessionToken Short session token
	 * @return Successful deletion
	 */
	public boolean tokAntiPersistSessionToken(String rid, String shortSessionToken) {
		return this.universalTokenizer.antiPersistSessionToken(rid, shortSessionToken);
	}

	/**
	 * Resolve the short session token associated with the RID.
	 *
	 * @param rid RID of the holder
	 * @return Short session token
	 */
	public String tokResolveShortSessionToken(String rid) {
		// This returns a single short token for the RID; use tokResolveShortSessionTokens when one
		// RID may hold several.
		return this.universalTokenizer.resolveShortSessionToken(rid);
	}

	/**
	 * Resolve all the short session tokens associated with the RID.
	 *
	 * @param rid RID of the holder
	 * @return Short session tokens
	 */
	public List<String> tokResolveShortSessionTokens(String rid) {
		return this.universalTokenizer.resolveShortSessionTokens(rid);
	}

	/**
	 * Resolve the full session token, i.e., from short session token.
	 *
	 * @param shortSessionToken Short session token
	 * @return Full session token text
	 */
	public String tokResolveSessionToken(String shortSessionToken) {
		// This returns the stored text without validating it; tokResolveSessionTokenObject adds
		// the validation step.
		return this.universalTokenizer.resolveSessionToken(shortSessionToken);
	}

	/**
	 * Resolve the full session token object, i.e., from short session token.
	 *
	 * @param shortSessionToken Short session token
	 * @return Full session token object
	 */
	public DidSessionToken tokResolveSessionTokenObject(String shortSessionToken) {
		// The resolved text goes straight to validation with no check of its own. When no token is
		// stored for the short token, the outcome depends on how validateSessionToken treats what
		// resolve returns.
		String completeSessionToken = this.universalTokenizer.resolveSessionToken(shortSessionToken);
		return this.universalTokenizer.validateSessionToken(completeSessionToken);
	}

	/**
	 * Store the CID for the specified DID, and translate them.
	 *
	 * @param cid     	Channel ID (CID)
	 * @param shortDid 	Short DID
	 * @return If storage performed successfully
	 */
	public boolean registerCidByDid(String cid, String shortDid) {
		return this.universalTranslator.registerCidByDid(cid, shortDid);
	}

	/**
	 * Store the RID for the specified DID, and translate them.
	 *
	 * @param rid     	Remote client ID (RID)
	 * @param shortDid 	Short DID
	 * @return If storage performed successfully
	 */
	public boolean registerRidByDid(String rid, String shortDid) {
		return this.universalTranslator.registerRidByDid(rid, shortDid);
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
	 * Find the related RID through the specified DID.
	 *
	 * @param shortDid Short DID
	 * @return the related RID string
	 */
	public String findRidByDid(String shortDid) {
		return this.universalTranslator.findRidByDid(shortDid);
	}
}
