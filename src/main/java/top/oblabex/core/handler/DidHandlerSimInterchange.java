package top.oblabex.core.handler;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;
import top.oblabex.api.exception.DidApiCallException;
import top.oblabex.api.exception.DidIllegalArgumentException;
import top.oblabex.api.exception.DidInvalidValueException;
import top.oblabex.api.model.DidIdentity;
import top.oblabex.core.handler.api.DidWebApiCaller;
import top.oblabex.core.handler.api.DidWebApiResponse;

/**
 * DID simple handler for interchange adjustable storage systems, represents the interchangeable DID services
 */
@Slf4j
public abstract class DidHandlerSimInterchange {

    /**
     * Unlike DidHandlerInterchange, this handler holds no translator, so RIDs are never turned
     * into DIDs here.
     */
    private final DidSideEnd sideEnd;

    /**
     * Constructor
     * @param sideEnd       side end enum member of DID flavors
     */
    protected DidHandlerSimInterchange(DidSideEnd sideEnd) {
        // Stored as given; null is not rejected.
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
        // Every argument check above runs before a caller is built. A fresh caller is created for
        // each request, with the default headers passed through unchecked. Any exception is
        // rethrown as DidApiCallException, keeping the cause.
        try {
            DidWebApiCaller<TReq, TRes> caller = DidWebApiCaller.create(baseUrl, resClass, defaultHeaders);
            response = caller.post(reqPath, reqObj);
        } catch (Exception ex) {
            // A response that arrives but is unsuccessful is handled below and raises
            // DidApiCallException with only the server's message.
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
        // Same validation and error wrapping as apiPost; only the HTTP verb differs.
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
        // A non-null request object is required even for GET.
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
     * Checks if an incoming parameter is null or empty
     * @param paramValue        Incoming parameter value
     * @param paramName         Incoming parameter name
     */
    protected void checkStringIfEmpty(String paramValue, String paramName) {
        // Whitespace-only strings are treated as empty.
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
        // The invalid value is logged before throwing, so it is recorded even if the caller
        // catches the exception.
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
        // Same as checkShortDid, but against the complete-DID format.
        if (!valid) {
            log.error("Invalid complete DID[{}]!", fullDid);
            throw new DidInvalidValueException("Invalid complete DID: " + fullDid);
        }
    }

}
