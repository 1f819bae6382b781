package com.ralnotor.troposphere.cache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.ralnotor.troposphere.utils.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;

import org.jsonmap.JSONObject;

/**
 * Custom Volley request used to parametrize requests.
 * Additionally, it contains few customizations used to modify http requests
 */
public class CacheRequest extends Request<CacheResponse> {
    /**
     * Params come from the HashMap constructor or setParameters; "response_param" is copied onto
     * the response.
     */
    private WebCache.AsyncRequestListener mListener;
    private byte[] mBody;
    private HashMap<String, Object> mParams;
    private boolean mAllow304;
    private String mBodyContentType;

    /**
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     * @param body body of the request
     * @param contentType value of content type of the http requests
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] body, String contentType) {
        // Supplying a body without a method means POST.
        this(url, listener, Method.POST, body, contentType);
    }

    /**
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     * @param body body of the request
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, byte[] body) {
        this(url, listener, body, null);
    }

    public CacheRequest(String url, WebCache.AsyncRequestListener listener, int method, byte[] body, String contentType) {
        super(method, url, createErrorListener(listener, url));
        this.mBodyContentType = contentType;
        this.mBody = body;
        this.mListener = listener;
    }

    /**
     * Additional params passed to listener
     * 
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     * @param params HashMap containing optional parameters which are passed back to passed listener
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, HashMap<String, Object> params) {
        super(Method.GET, url, createErrorListener(listener, url));
        this.mListener = listener;
        this.mParams = params;
    }

    /**
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     * @param method integer value indicating the method of this request
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, int method) {
    	super(method, url, createErrorListener(listener, url));
        this.mListener = listener;
    }

    /**
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener) {
    	super(Method.GET, url, createErrorListener(listener, url));
    	this.mListener = listener;
    }

    /**
     * @param url the url the request should be made to
     * @param listener asynchronous listener, which gets notified when the request is finished
     * @param method integer value indicating the method of this request
     * @param body body of the request
     */
    public CacheRequest(String url, WebCache.AsyncRequestListener listener, int method, byte[] body) {
    	super(method, url, createErrorListener(listener, url));
        this.mBody = body;
        this.mListener = listener;
    }

    /**
     * Maps failures to a status: the server's code when it answered; 450 when there is no
     * connection or no internet; otherwise DEFAULT_RESPONSE_ERROR, or 408 on timeout.
     */
    private static Response.ErrorListener createErrorListener(final WebCache.AsyncRequestListener listener, final String url) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int status = 450;
                if(error.networkResponse != null){
                    status = error.networkResponse.statusCode;
                }else if(!(error instanceof NoConnectionError) && Utils.isInternetAvailable()){
                    status = WebCache.DEFAULT_RESPONSE_ERROR;
                    if(error instanceof TimeoutError){
                        status = HttpURLConnection.HTTP_CLIENT_TIMEOUT;
                    }
                }
                // Data is null when no response came back.
                byte[] data = (error.networkResponse == null) ? null : error.networkResponse.data;
                CacheResponse response = new CacheResponse(url, data, status);
                listener.requestFailed(response);
            }
        };
    }

    // writes the body of the request
    @Override
    public void writeBody(OutputStream os) throws IOException {
        os.write(mBody);
    }

    // delivers error to the specific listeners
    @Override
    public void deliverError(VolleyError volleyError) {
        super.deliverError(volleyError);
    }

    @Override
    public Response<CacheResponse> parseNetworkResponse(NetworkResponse response) {
        // A 304 may carry no body, so the cached entry's data is used.
        byte[] data = response.data == null ? getCacheEntry().data : response.data;
        CacheResponse cacheResponse = new CacheResponse(getUrl(), data, response.statusCode);
        if (mParams != null && mParams.containsKey("response_param")) {
        	cacheResponse.setParameter(mParams.get("response_param"));
        }
        Cache.Entry volleyCache = null;
        // Only a 304 hands the existing cache entry to the header parser.
        if (response.statusCode == 304) {
        	volleyCache = getCacheEntry();
        }
        Cache.Entry cache = HttpHeaderParser.parseCacheHeaders(response, volleyCache);
        Utils.processResponse(cacheResponse, mParams, response.getHeader("Content-Type"));
        cacheResponse.setResponseHeaders(cache != null ? cache.responseHeaders : response.headers);
        cacheResponse.setLocation(getLocationUrl());
        // 304 reaches the listener only when the response is not modified and either the cache
        // entry or this request allows it.
        if ((response.statusCode == 200 || response.statusCode == 304) && response.notModified && cache != null && (cache.allow304 || mAllow304)) {
        	cacheResponse.setStatusCode(304);
        }
        else {
        	// treat status code 200 even if the server responded with 304
        	if (response.statusCode == 304) {
        		cacheResponse.setStatusCode(200);
        	}
        }
        // Runs on Volley's parsing thread, before requestFinished is delivered.
        mListener.processResponse(cacheResponse);
        int statusCode = response.statusCode;
        if (statusCode == 304 && volleyCache != null) {
        	// a 304 backed by a cached entry is judged as a regular 200 response
        	statusCode = 200;
        }
        // Returning a null entry keeps Volley from storing this response.
        if (!WebCache.isCacheable(statusCode, response.headers)) {
        	cache = null;
        }
        return Response.success(cacheResponse, cache);
    }

    // delivers response to appropriate listener
    @Override
    public void deliverResponse(CacheResponse response) {
        mListener.requestFinished(response);
    }

    // returns the content type of the request body
    @Override
    public String getBodyContentType() {
        // Resolution order: explicit type, then the Content-Type request header (kept in the
        // field), then Volley's default.
        if (mBodyContentType == null) {
            mBodyContentType = this.getRequestHeader("Content-Type");
            if (mBodyContentType == null) {
                return super.getBodyContentType();
            }
        }
        return mBodyContentType;
    }

    /**
     * Allows to create customizable requests. The request's method is represented by
     * string.
     *
     * @param url URL CacheResponse is made to
     * @param listener Asynchronous listener, which obtains result of the request
     * @param httpMethod string representation of the request type passed as parameters to JavaScript code
     * @param body body of the http request
     * @param headers additional headers passed with this request
     * @return the created request
     */
    public static CacheRequest createRequest(final String url, final WebCache.AsyncRequestListener listener,
    		final String httpMethod, final String body, HashMap<String, ?> headers) {
    	
		// Unknown methods become GET; the body uses the platform default charset.
		int method = convertMethodToVolleyType(httpMethod);
    	CacheRequest request = new CacheRequest(url, listener, method, body == null ? null : body.getBytes());
		if (headers != null) {
			for (String key : headers.keySet()) {
				Object value = headers.get(key);
				// Headers with null values are skipped rather than sent as "null".
				if (value == null) {
					continue;
				}
				request.addRequestHeader(key, value.toString());
			}
		}
		return request;
	}

    // converts string into the volley http method type
    public static int convertMethodToVolleyType(final String httpMethod) {
    	if (httpMethod == null) {
    		return Method.GET;
    	}
		// Lower-cased so "POST" and "Post" match; any other method, such as "delete", falls
		// through to GET.
		String method = httpMethod.toLowerCase();
		switch (method) {
		case "post":
			return Method.POST;
		case "put":
			return Method.PUT;

		default:
		case "get":
			return Method.GET;
		}    	
    }

    // cancels the request
    @Override
    public void cancel() {
        super.cancel();
        // The listener is notified after Volley marks the request cancelled.
        mListener.onCancel();
    }

    // executes the request
    public void get(){
    	// Same as execute, but discards the returned request.
    	WebCache.getInstance().get(this);
    }
    public CacheRequest execute(){
    	return WebCache.getInstance().get(this);
    }

    // sets the params to passed arguments
    public void setParameters(Object... arguments) {
    	// Replaces any params set through the constructor.
    	mParams = new JSONObject(arguments);
    }

    // resolves the redirect url against this request's url
    @Override
    public void setRedirectUrl(String url) {
        // Relative redirect urls are resolved against this request's url.
        url = Utils.realUrl(url, this.getUrl());
        super.setRedirectUrl(url);
    }

    public byte[] getBody() {
        return mBody;
    }

    public WebCache.AsyncRequestListener getListener() {
        return mListener;
    }

    public HashMap<String, Object> getRequestParams() {
        return mParams;
    }

    @Override
    public boolean hasBody() {
        // True for an empty array too; only null means no body.
        return mBody != null;
    }

    /**
     * Allows this request to report status 304 when the response was not modified
     *
     * @param allow true, when status 304 may be reported
     */
    public void setAllow304(boolean allow) {
    	this.mAllow304 = allow;
    }

    /**
     * Adds passed data as body for this request
     *
     * @param body data to be appended to request
     */
    public CacheRequest setBody(byte[] body) {
    	this.mBody = body;
    	return this;
    }

    /**
     * Sets content type of this request
     *
     * @param contentType value of this request's content type
     */
    public CacheRequest setBodyContentType(String contentType) {
    	this.mBodyContentType = contentType;
    	return this;
    }
}
