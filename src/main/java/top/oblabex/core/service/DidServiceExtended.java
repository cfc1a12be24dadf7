package top.oblabex.core.service;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.module.UniversalTranslator;

/**
 * The extended DID-based services superclass.
 *
 * <p><b>This class can be inherited to extend some abilities of DID-based services.</b></p>
 */
@Slf4j
public abstract class DidServiceExtended {
	/**
	 * Current side end.
	 */
	private final DidSideEnd sideEnd;
	/**
	 * Universal translator utility.
	 */
	private final UniversalTranslator universalTranslator;

	/**
	 * Construct this extended service class.
	 *
	 * @param sideEnd Endpoint side enum
	 */
	protected DidServiceExtended(DidSideEnd sideEnd) {
		// This class keeps its own side end and translator; it does not extend
		// DidServiceSupported.
		this.sideEnd = sideEnd;
		this.universalTranslator = new UniversalTranslator();
	}

	/**
	 * Get the current endpoint side.
	 *
	 * @return Endpoint side enum
	 */
	protected DidSideEnd curSideEnd() {
		return this.sideEnd;
	}

	/**
	 * Translate the incoming short DID (it may actually be
	 * the RID of a remote client, in which case it is translated
	 * to the associated short DID).
	 *
	 * @param shortDidOrRid short DID or remote authorization client's RID
	 * @return short DID
	 */
	protected String translateRid(String shortDidOrRid) {
		// Null or blank input returns null instead of throwing, so callers must handle a null DID.
		if (shortDidOrRid == null || shortDidOrRid.trim().isEmpty()) {
			return null;
		}
		String did = shortDidOrRid;
		// Only values that pass RID validation are translated. Anything else, including malformed
		// DIDs, is returned unchanged and is not checked here.
		boolean ridFlag = RidIdentity.validRid(shortDidOrRid);
		if (ridFlag) {
			if (this.universalTranslator != null) {
				did = this.universalTranslator.findDidByRid(shortDidOrRid);
				// An RID with no stored DID is an error rather than being passed on as if it were
				// a DID.
				if (did == null || did.trim().isEmpty()) {
					throw new DidInvalidValueException(
							"Not found the associated DID with RID: " + shortDidOrRid
					);
				}
				log.info("Translated the DID[{}] from incoming RID[{}].", did, shortDidOrRid);
			} else {
				log.warn("Universal mapper is not available when translating RID[{}]!", shortDidOrRid);
			}
		}
		return did;
	}

	/**
	 * Check if incoming string parameter is empty.
	 * <p>
	 * If null or empty, it will throw a {@code DidIllegalArgumentException}.
	 * </p>
	 *
	 * @param paramValue Parameter value to be checked
	 * @param paramName  parameter name
	 * @see DidIllegalArgumentException
	 */
	protected void checkStringIfEmpty(String paramValue, String paramName) {
		// Whitespace-only strings count as empty and are rejected.
		if (paramValue == null || paramValue.trim().isEmpty()) {
			log.error("Null or empty {}!", paramName);
			throw new DidIllegalArgumentException("Null or empty " + paramName + "!");
		}
	}

	/**
	 * Check if incoming object parameter is empty.
	 * <p>
	 * If null, it will throw a {@code DidIllegalArgumentException}.
	 * </p>
	 *
	 * @param paramValue Parameter value to be checked
	 * @param paramName  parameter name
	 * @see DidIllegalArgumentException
	 */
	protected void checkObjectIfEmpty(Object paramValue, String paramName) {
		if (paramValue == null) {
			log.error("Null object of {}!", paramName);
			throw new DidIllegalArgumentException("Null object of " + paramName + "!");
		}
	}

	/**
	 * Check if incoming short DID is valid.
	 * <p>
	 * If invalid, it will throw a {@code DidInvalidValueException}.
	 * </p>
	 *
	 * @param shortDid Short DID to be validated
	 * @see DidInvalidValueException
	 */
	protected void checkShortDid(String shortDid) {
		// The validity rules live in DidIdentity; a failure throws DidInvalidValueException, not
		// the illegal-argument type.
		boolean valid = DidIdentity.validShortDid(shortDid);
		if (!valid) {
			log.error("Invalid short DID[{}]!", shortDid);
			throw new DidInvalidValueException("Invalid short DID: " + shortDid);
		}
	}

	/**
	 * Check if incoming complete DID is valid.
	 * <p>
	 * If invalid, it will throw a {@code DidInvalidValueException}.
	 * </p>
	 *
	 * @param fullDid Full DID to be validated
	 * @see DidInvalidValueException
	 */
	protected void checkFullDid(String fullDid) {
		boolean valid = DidIdentity.validFullDid(fullDid);
		if (!valid) {
			log.error("Invalid complete DID[{}]!", fullDid);
			throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
		}
	}
}
