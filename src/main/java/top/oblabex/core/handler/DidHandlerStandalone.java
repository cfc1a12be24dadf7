package top.oblabex.core.handler;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.module.UniversalTranslator;

/**
 * @Description: Standalone handler of DID, as parent class of all local handlers on each side end.
 */
@Slf4j
public abstract class DidHandlerStandalone {

    /**
     * Side end is fixed at construction and is what curSideEnd() hands to skills and to
     * subclasses.
     */
    private final DidSideEnd sideEnd;
    private final UniversalTranslator universalTranslator;

    protected DidHandlerStandalone(DidSideEnd sideEnd) {
        this.sideEnd = sideEnd;
        // Each handler instance creates its own translator rather than sharing one.
        this.universalTranslator = new UniversalTranslator();
    }

    protected DidSideEnd curSideEnd() {
        return this.sideEnd;
    }

    /**
     * Translate the given RID to a DID.
     * @param shortDidOrRid The given short DID or RID to translate.
     * @return Translated DID, the original short DID, or null if the input is null or empty.
     */
    protected String translateRid(String shortDidOrRid) {
        // Null, empty or whitespace-only input returns null instead of throwing, so callers must
        // handle a null result.
        if (null != shortDidOrRid && !shortDidOrRid.trim().isEmpty()) {
            String did = shortDidOrRid;
            // Input that is not a valid RID is returned unchanged without a lookup. A short DID
            // passes through here unvalidated.
            boolean ridFlag = RidIdentity.validRid(shortDidOrRid);
            if (ridFlag) {
                if (null != this.universalTranslator) {
                    did = this.universalTranslator.findDidByRid(shortDidOrRid);
                    // An RID with no mapped DID is an error, not a pass-through. A null or blank
                    // lookup result throws DidInvalidValueException.
                    if (null == did || did.trim().isEmpty()) {
                        throw new DidInvalidValueException("Not found the associated DID with RID: " + shortDidOrRid);
                    } else {
                        log.info("Translated the DID[{}] from incoming RID[{}].",
                                did, shortDidOrRid);
                    }
                } else {
                    // Without a translator the RID itself is returned, with only a warning logged.
                    log.warn("Universal mapper is not available when translating RID[{}]!",
                            shortDidOrRid);
                }
            }

            return did;
        } else {
            return null;
        }
    }

    /**
     * >> Check if parameter or argument is null or empty.
     */
    protected void checkStringIfEmpty(String paramValue, String paramName) {
        // Whitespace-only strings are rejected the same as null.
        if (null == paramValue || paramValue.trim().isEmpty()) {
            log.error("Null or empty {}!", paramName);
            throw new DidIllegalArgumentException("Null or empty " + paramName + "!");
        }
    }
    protected void checkObjectIfEmpty(Object paramValue, String paramName) {
        if (null == paramValue) {
            log.error("Null object of {}!", paramName);
            throw new DidIllegalArgumentException("Null object of " + paramName + "!");
        }
    }

    /**
     * >> Check if argument is a valid DID.
     */
    protected void checkShortDid(String shortDid) {
        // A missing argument raises DidIllegalArgumentException, while a present but malformed ID
        // raises DidInvalidValueException.
        boolean valid = DidIdentity.validShortDid(shortDid);
        if (!valid) {
            log.error("Invalid short DID[{}]!", shortDid);
            throw new DidInvalidValueException("Invalid short DID: " + shortDid);
        }
    }
    protected void checkFullDid(String fullDid) {
        boolean valid = DidIdentity.validFullDid(fullDid);
        if (!valid) {
            log.error("Invalid complete DID[{}]!", fullDid);
            throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
        }
    }
    /**
     * >> Check if argument is a valid RID.
     */
    protected void checkRid(String rid) {
        boolean valid = RidIdentity.validRid(rid);
        if (!valid) {
            log.error("Invalid RID[{}]!", rid);
            throw new DidInvalidValueException("Invalid RID: " + rid);
        }
    }

}
