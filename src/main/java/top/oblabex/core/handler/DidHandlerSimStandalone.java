package top.oblabex.core.handler;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;

/**
 * DID simple handler for standalone storage systems, represents the standalone DID services
 */
@Slf4j
public abstract class DidHandlerSimStandalone {

    /**
     * This base makes no API calls. It only holds the side end and provides argument checks.
     */
    private final DidSideEnd sideEnd;

    /**
     * Constructor
     * @param sideEnd       side end enum member of DID flavors
     */
    protected DidHandlerSimStandalone(DidSideEnd sideEnd) {
        this.sideEnd = sideEnd;
    }

    /**
     * Gets side enum member of DID services
     * @return      side enum member of DID services
     */
    protected DidSideEnd curSideEnd() {
        return this.sideEnd;
    }

    /**
     * Checks if an incoming parameter is null or empty
     * @param paramValue        Incoming parameter value
     * @param paramName         Incoming parameter name
     */
    protected void checkStringIfEmpty(String paramValue, String paramName) {
        // Whitespace-only strings fail the same way as null or empty ones.
        if (paramValue == null || paramValue.trim().isEmpty()) {
            log.error("Null or empty {}!", paramName);
            throw new DidIllegalArgumentException("Null or empty " + paramName + "!");
        }
    }

    /**
     * Checks if an incoming object is null
     * @param paramValue        Incoming object value
     * @param paramName         Incoming object name
     */
    protected void checkObjectIfEmpty(Object paramValue, String paramName) {
        // Only null fails; empty values pass.
        if (paramValue == null) {
            log.error("Null object of {}!", paramName);
            throw new DidIllegalArgumentException("Null object of " + paramName + "!");
        }
    }

    /**
     * Checks if an incoming short DID is valid or not
     * @param shortDid              Short DID
     */
    protected void checkShortDid(String shortDid) {
        // Check if the DID is valid or not
        boolean valid = DidIdentity.validShortDid(shortDid);
        // The invalid value is logged first, then thrown as DidInvalidValueException.
        if (!valid) {
            log.error("Invalid short DID[{}]!", shortDid);
            throw new DidInvalidValueException("Invalid short DID: " + shortDid);
        }
    }

    /**
     * Checks if an incoming complete DID is valid or not
     * @param fullDid       Complete DID
     */
    protected void checkFullDid(String fullDid) {
        // Check if the DID is valid or not
        boolean valid = DidIdentity.validFullDid(fullDid);
        if (!valid) {
            log.error("Invalid complete DID[{}]!", fullDid);
            throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
        }
    }

    /**
     * Checks if an incoming RID is valid or not
     * @param rid               RID
     */
    protected void checkRid(String rid) {
        // Check if the RID is valid or not
        boolean valid = RidIdentity.validRid(rid);
        // RIDs are only checked here, never translated into DIDs. A failing value is logged before
        // the exception is thrown.
        if (!valid) {
            log.error("Invalid RID[{}]!", rid);
            throw new DidInvalidValueException("Invalid RID: " + rid);
        }
    }

}
