/*
 * Sends the holder's outbound requests to two services, relyinger and certifier, whose base URLs
 * are fixed in the constructor. Each POST, PUT and GET helper only picks one of these base URLs.
 * It then forwards the request object, path, response class and optional headers to the inherited
 * apiPost, apiPut or apiGet. The overloads without headers pass null for the header map, so
 * handling of absent headers is left to those inherited methods. The side end is always HOLDER.
 */
package top.oblabex.core.handler;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import top.oblabex.api.enums.DidSideEnd;

/**
 * @Description: Holder network or interchange handler, as parent class of all handlers at Holder side and need interchange.
 */
@Slf4j
public abstract class DidHolderNetHandler extends DidHandlerSimInterchange {

    /**
     * Stored exactly as given, with no check for null or format.
     */
    private final String BASE_URL_OF_RELYINGER;
    private final String BASE_URL_OF_CERTIFIER;

    protected DidHolderNetHandler(String relyingerBaseUrl, String certifierBaseUrl) {
        super(DidSideEnd.HOLDER);
        this.BASE_URL_OF_RELYINGER = relyingerBaseUrl;
        this.BASE_URL_OF_CERTIFIER = certifierBaseUrl;
    }

    /**
     * For example, relyingerApiPost(req, "/x", R.class) becomes apiPost(relyinger base URL, req,
     * "/x", R.class, null). How the base and path are joined is decided by apiPost.
     */
    protected <TReq, TRes> TRes relyingerApiPost(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiPost(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, null);
    }
    /**
     * defaultHeaders is passed through unchanged.
     */
    protected <TReq, TRes> TRes relyingerApiPost(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                 Map<String, String> defaultHeaders) {
        return super.apiPost(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, defaultHeaders);
    }

    protected <TReq, TRes> TRes relyingerApiPut(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiPut(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, null);
    }
    protected <TReq, TRes> TRes relyingerApiPut(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                Map<String, String> defaultHeaders) {
        return super.apiPut(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, defaultHeaders);
    }

    /**
     * GET still forwards a request object. How apiGet uses it in the request is not decided here.
     */
    protected <TReq, TRes> TRes relyingerApiGet(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiGet(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, null);
    }
    protected <TReq, TRes> TRes relyingerApiGet(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                Map<String, String> defaultHeaders) {
        return super.apiGet(this.BASE_URL_OF_RELYINGER, reqObj, reqPath, resClass, defaultHeaders);
    }


    /**
     * The certifier helpers mirror the relyinger ones. Only the base URL passed differs, so any
     * change to one group should be matched in the other.
     */
    protected <TReq, TRes> TRes certifierApiPost(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiPost(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, null);
    }
    protected <TReq, TRes> TRes certifierApiPost(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                 Map<String, String> defaultHeaders) {
        return super.apiPost(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, defaultHeaders);
    }

    protected <TReq, TRes> TRes certifierApiPut(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiPut(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, null);
    }
    protected <TReq, TRes> TRes certifierApiPut(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                Map<String, String> defaultHeaders) {
        return super.apiPut(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, defaultHeaders);
    }

    protected <TReq, TRes> TRes certifierApiGet(TReq reqObj, String reqPath, Class<TRes> resClass) {
        return super.apiGet(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, null);
    }
    protected <TReq, TRes> TRes certifierApiGet(TReq reqObj, String reqPath, Class<TRes> resClass,
                                                Map<String, String> defaultHeaders) {
        return super.apiGet(this.BASE_URL_OF_CERTIFIER, reqObj, reqPath, resClass, defaultHeaders);
    }

}
