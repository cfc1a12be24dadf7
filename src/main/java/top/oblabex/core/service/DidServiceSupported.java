package top.oblabex.core.service;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;

/**
 * The DID-based services superclass.
 *
 * <p><b>This class can be inherited to implement DID-based services.</b></p>
 */
@Slf4j
public abstract class DidServiceSupported {
	/**
	 * Current side end.
	 */
	private final DidSideEnd sideEnd;

	/**
	 * Construct this service class.
	 *
	 * @param sideEnd Endpoint side enum
	 */
	protected DidServiceSupported(DidSideEnd sideEnd) {
		// The side end is fixed at construction, and each subclass passes its own constant.
		this.sideEnd = sideEnd;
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
		// A string made only of whitespace is rejected the same way as null or empty.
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
		// Only null is rejected; empty strings or collections pass this check.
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
		// This throws DidInvalidValueException, whereas the emptiness checks throw
		// DidIllegalArgumentException, so callers can tell a malformed DID from a missing
		// argument.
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
		// Full DIDs are validated by a different rule than short DIDs; do not use this for short
		// DID input.
		boolean valid = DidIdentity.validFullDid(fullDid);
		if (!valid) {
			log.error("Invalid complete DID[{}]!", fullDid);
			throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
		}
	}
}
