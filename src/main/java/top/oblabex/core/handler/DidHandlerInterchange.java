package top.oblabex.core.handler;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidApiCallException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.api.model.RidIdentity;
import top.oblabex.core.handler.api.DidWebApiCaller;
import top.oblabex.core.handler.api.DidWebApiResponse;
import top.oblabex.core.module.UniversalTranslator;

/**
 * DID handler for interchange adjustable storage systems, represents the interchangeable DID services
 */
@Slf4j
public abstract class DidHandlerInterchange {

    private final DidSideEnd sideEnd;
    /**
     * Created in the constructor, so each handler owns its own translator for RID lookups.
     */
    private final UniversalTranslator universalTranslator;

    /**
     * Constructor
     * @param sideEnd       side end enum member of DID flavors
     */
    protected DidHandlerInterchange(DidSideEnd sideEnd) {
        // Stored as given; null is not rejected here.
        this.sideEnd = sideEnd;

        // Instantiate the universal mapper
        this.universalTranslator = new UniversalTranslator();
    }

    /**
     * Gets side enum member of DID services
     * @return      side enum member of DID services
     */
    protected DidSideEnd curSideEnd() {
        return this.sideEnd;
    }

    /**
     * API Post call
     * @param baseUrl           Base URL of the entire API
     * @param reqObj            Request DTO object
     * @param reqPath           Additional request path from the base URL to entire URL
     * @param resClass          Response VO class to be converted from the JSON object retrieved from the API server
     * @param defaultHeaders    Default headers prepared for the entire API requests
     * @return                  Response VO object
     * @param <TReq>            Request DTO object type
     * @param <TRes>            Response VO object type
     */
    protected <TReq, TRes> TRes apiPost(String baseUrl, TReq reqObj, String reqPath,
                                        Class<TRes> resClass, Map<String, String> defaultHeaders) {

        // Check the base URL
        if (baseUrl == null || baseUrl.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty base URL!");

        // Check the request DTO object
        if (reqObj == null)
            throw new DidIllegalArgumentException("Null request DTO object!");

        // Check the request path
        if (reqPath == null || reqPath.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty request path!");

        // Check the response VO class
        if (resClass == null)
            throw new DidIllegalArgumentException("Null response VO class!");

        // Initiate and send the request to the API server
        DidWebApiResponse<TRes> response = null;
        // All argument checks run before any network work, and the default headers are passed on
        // unchecked. A new caller is built for every request. Any exception from building it or
        // sending is rethrown as DidApiCallException, with the original exception as the cause.
        try {
            DidWebApiCaller<TReq, TRes> caller = DidWebApiCaller.create(baseUrl, resClass, defaultHeaders);
            response = caller.post(reqPath, reqObj);
        } catch (Exception ex) {
            // Only exceptions are wrapped here. A response that arrives but reports failure
            // becomes DidApiCallException below, carrying the server's error message and no cause.
            throw new DidApiCallException(ex.getMessage(), ex);
        }

        // Check the response
        if (!response.isSuccess())
            throw new DidApiCallException(response.getErrorMessage());

        // Return the response VO object
        return response.getData();
    }

    /**
     * API Put call
     * @param baseUrl           Base URL of the entire API
     * @param reqObj            Request DTO object
     * @param reqPath           Additional request path from the base URL to entire URL
     * @param resClass          Response VO class to be converted from the JSON object retrieved from the API server
     * @param defaultHeaders    Default headers prepared for the entire API requests
     * @return                  Response VO object
     * @param <TReq>            Request DTO object type
     * @param <TRes>            Response VO object type
     */
    protected <TReq, TRes> TRes apiPut(String baseUrl, TReq reqObj, String reqPath,
                                        Class<TRes> resClass, Map<String, String> defaultHeaders) {

        // Check the base URL
        if (baseUrl == null || baseUrl.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty base URL!");

        // Check the request DTO object
        if (reqObj == null)
            throw new DidIllegalArgumentException("Null request DTO object!");

        // Check the request path
        if (reqPath == null || reqPath.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty request path!");

        // Check the response VO class
        if (resClass == null)
            throw new DidIllegalArgumentException("Null response VO class!");

        // Initiate and send the request to the API server
        DidWebApiResponse<TRes> response = null;
        // Same checks, caller creation and error wrapping as apiPost; only the HTTP verb differs.
        try {
            DidWebApiCaller<TReq, TRes> caller = DidWebApiCaller.create(baseUrl, resClass, defaultHeaders);
            response = caller.put(reqPath, reqObj);
        } catch (Exception ex) {
            throw new DidApiCallException(ex.getMessage(), ex);
        }

        // Check the response
        if (!response.isSuccess())
            throw new DidApiCallException(response.getErrorMessage());

        // Return the response VO object
        return response.getData();
    }

    /**
     * API Get call
     * @param baseUrl           Base URL of the entire API
     * @param reqObj            Request DTO object
     * @param reqPath           Additional request path from the base URL to entire URL
     * @param resClass          Response VO class to be converted from the JSON object retrieved from the API server
     * @param defaultHeaders    Default headers prepared for the entire API requests
     * @return                  Response VO object
     * @param <TReq>            Request DTO object type
     * @param <TRes>            Response VO object type
     */
    protected <TReq, TRes> TRes apiGet(String baseUrl, TReq reqObj, String reqPath,
                                        Class<TRes> resClass, Map<String, String> defaultHeaders) {

        // Check the base URL
        if (baseUrl == null || baseUrl.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty base URL!");

        // Check the request DTO object
        if (reqObj == null)
            throw new DidIllegalArgumentException("Null request DTO object!");

        // Check the request path
        if (reqPath == null || reqPath.trim().isEmpty())
            throw new DidIllegalArgumentException("Null or empty request path!");

        // Check the response VO class
        if (resClass == null)
            throw new DidIllegalArgumentException("Null response VO class!");

        // Initiate and send the request to the API server
        DidWebApiResponse<TRes> response = null;
        // The request object is required here too, so callers of a GET must pass a non-null one.
        // Exceptions and failed responses are wrapped the same way as in apiPost.
        try {
            DidWebApiCaller<TReq, TRes> caller = DidWebApiCaller.create(baseUrl, resClass, defaultHeaders);
            response = caller.get(reqPath, reqObj);
        } catch (Exception ex) {
            throw new DidApiCallException(ex.getMessage(), ex);
        }

        // Check the response
        if (!response.isSuccess())
            throw new DidApiCallException(response.getErrorMessage());

        // Return the response VO object
        return response.getData();
    }

    /**
     * Translates the DID from a RID
     * @param shortDidOrRid     Short DID or RID
     * @return                  Short DID or RID
     */
    protected String translateRid(String shortDidOrRid) {
        // Null or blank input returns null instead of throwing. Anything that is not a valid RID
        // is returned unchanged: it is not trimmed and not checked as a DID.
        String did = null;

        // Validate the DID/RID
        if (shortDidOrRid == null || shortDidOrRid.trim().isEmpty())
            return did;
        did = shortDidOrRid;

        // Validate the RID
        boolean ridFlag = RidIdentity.validRid(shortDidOrRid);

        // Translate the RID to DID
        if (ridFlag) {
            if (this.universalTranslator != null) {
                // A valid RID with no matching DID throws DidInvalidValueException rather than
                // returning the RID itself.
                did = this.universalTranslator.findDidByRid(shortDidOrRid);
                // Check the translated DID
                if (did == null || did.trim().isEmpty())
                    throw new DidInvalidValueException("Not found the associated DID with RID: " + shortDidOrRid);
                log.info("Translated the DID[{}] from incoming RID[{}].", did, shortDidOrRid);
            } else {
                log.warn("Universal mapper is not available when translating RID[{}]!", shortDidOrRid);
            }
        }

        return did;
    }

    /**
     * Checks if an incoming parameter is null or empty
     * @param paramValue        Incoming parameter value
     * @param paramName         Incoming parameter name
     */
    protected void checkStringIfEmpty(String paramValue, String paramName) {
        // Whitespace-only values count as empty. The parameter name goes into both the log line
        // and the exception message.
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
        // Only null is rejected; empty strings or collections pass.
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
        // Logged at error level before throwing, so the invalid value is recorded even if the
        // caller handles the exception.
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
        // Same pattern as checkShortDid, but using the complete-DID format check.
        if (!valid) {
            log.error("Invalid complete DID[{}]!", fullDid);
            throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
        }
    }

}
