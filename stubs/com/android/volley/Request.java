/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * A request for the RequestQueue: method, URL, extra headers, an optional body the subclass writes, and
 * the parsing (worker thread) and delivery (main thread) of its result.
 */
package com.android.volley;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

public abstract class Request<T> {
	public interface Method {
		int GET = 0;
		int POST = 1;
		int PUT = 2;
	}

	private final int mMethod;
	private final String mUrl;
	private final Response.ErrorListener mErrorListener;
	private final Map<String, String> mHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private String mRedirectUrl;
	private Object mTag;
	private Cache.Entry mCacheEntry;
	private DefaultRetryPolicy mRetryPolicy = new DefaultRetryPolicy(2500, 1, 1f);
	private volatile boolean mCanceled;

	public Request(int method, String url, Response.ErrorListener listener) {
		mMethod = method;
		mUrl = url;
		mErrorListener = listener;
	}

	public int getMethod() {
		return mMethod;
	}

	/** The URL as requested; it is also the cache key. */
	public String getUrl() {
		return mUrl;
	}

	/** Where the data came from: the last redirect target, or the URL itself. */
	public String getLocationUrl() {
		return mRedirectUrl != null ? mRedirectUrl : mUrl;
	}

	public void setRedirectUrl(String url) {
		mRedirectUrl = url;
	}

	public Object getTag() {
		return mTag;
	}

	public void setTag(Object tag) {
		mTag = tag;
	}

	public DefaultRetryPolicy getRetryPolicy() {
		return mRetryPolicy;
	}

	public void setRetryPolicy(DefaultRetryPolicy retryPolicy) {
		mRetryPolicy = retryPolicy;
	}

	/** The cache entry found for this request (fresh or not), null if none. */
	public Cache.Entry getCacheEntry() {
		return mCacheEntry;
	}

	void setCacheEntry(Cache.Entry entry) {
		mCacheEntry = entry;
	}

	public void addRequestHeader(String name, String value) {
		mHeaders.put(name, value);
	}

	public String getRequestHeader(String name) {
		return mHeaders.get(name);
	}

	public Map<String, String> getRequestHeaders() {
		return mHeaders;
	}

	public boolean hasBody() {
		return false;
	}

	/** Writes the body when hasBody(); called on a worker thread. */
	public void writeBody(OutputStream os) throws IOException {
	}

	public String getBodyContentType() {
		return "application/x-www-form-urlencoded; charset=UTF-8";
	}

	/** A canceled request is not delivered. */
	public void cancel() {
		mCanceled = true;
	}

	public boolean isCanceled() {
		return mCanceled;
	}

	/** Called on a worker thread; the result goes to deliverResponse() on the main thread. */
	protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

	protected abstract void deliverResponse(T response);

	public void deliverError(VolleyError error) {
		if (mErrorListener != null) mErrorListener.onErrorResponse(error);
	}
}
