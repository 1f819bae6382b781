/*
 * Holds the outcome of a cache or database request: status code, raw body bytes, url, and untyped
 * value and parameter slots for callers. Derived views are computed on first use and cached in
 * fields: UTF-8 text, parsed JSON, embedded metadata, content type and location. Headers and
 * expiration time come from the metadata row that the WebCache helper stores for the url, so those
 * getters reach the database the first time they are called. Constructors and setStatusCode keep
 * isError equal to status >= 400.
 */
package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONObject;

public class CacheResponse {
	
	public static final String RESPONSE_PARAM = "response_param"; 
	
	// constants instead of functions for certain response codes
	public static final CacheResponse NOT_FOUND = new CacheResponse(HttpURLConnection.HTTP_NOT_FOUND);
	/**
	 * Shared instances with public, mutable fields, so changing one affects every caller; the
	 * factory methods below return fresh objects.
	 */
	public static final CacheResponse CONFLICT = new CacheResponse(HttpURLConnection.HTTP_CONFLICT);
	public static final CacheResponse FORBIDDEN = new CacheResponse(HttpURLConnection.HTTP_FORBIDDEN);
	public static final CacheResponse BAD_REQUEST = new CacheResponse(HttpURLConnection.HTTP_BAD_REQUEST);
	public static final CacheResponse UNAUTHORIZED = new CacheResponse(HttpURLConnection.HTTP_UNAUTHORIZED);
	public static final CacheResponse OK = new CacheResponse(HttpURLConnection.HTTP_OK);
	public static final CacheResponse SERVER_ERROR = new CacheResponse(HttpURLConnection.HTTP_INTERNAL_ERROR);
	/**
	 * 499 has no HttpURLConnection constant, and like every code of 400 or more it sets isError.
	 */
	public static final CacheResponse CLIENT_CLOSED_REQUEST = new CacheResponse(499);
	
	public JSONObject state;
	
	/** metadata embedded in the response data */
	private JSONObject metadata;

	public Object value;
	
    private Map<String, String> mResponseHeaders = null;
    
	/** The url used to initiate this request */
	private String url;
	/** The content type of the response, without parameters. */
	private String contentType;
	private String location;
	
	/** The HTTP status code. */
	private int statusCode;
	
	private byte[] data;

	private JSONObject resources;

	private String stringValue;
	
	private Object parameter;

	/**
	 * Zero means not computed yet, -1 means no known expiry, and any other value is an epoch time
	 * in milliseconds.
	 */
	private long expirationDate;
	
	public boolean isError;
	
	public CacheResponse(int statusCode) {
		this(null, null, statusCode);
	}

	public CacheResponse(String url, byte[] data, int statusCode) {
		this.url = url;
		this.statusCode = statusCode;
		this.data = data;
		this.isError = statusCode >= 400;
	}
	
	public CacheResponse(String url, byte[] data, int statusCode, String contentType) {
		this.url = url;
		this.statusCode = statusCode;
		this.data = data;	
		this.setContentType(contentType);
		this.isError = statusCode >= 400;
	}
	
	public byte[] getData() {
		return data;
	}
	
	public Object getParameter() {
		return parameter;
	}
	
	public int getStatusCode() {
		return statusCode;
	}
	
	public String getURL() {
		return url;
	}
	
	/**
	 * Unchecked cast to the type the caller assigns to, so a mismatch shows up as a
	 * ClassCastException at the call site.
	 */
	public <T> T getValue () { return (T) value; }
	
	
	/** gets the metadata embedded in the response data */
	public JSONObject getMetadata() {
		// Lookup order is a "metadata" entry of already parsed resources, then a meta tag for HTML
		// types, then the "meta" entry of a JSON body. The result, or an empty object, is cached,
		// so this never returns null.
		if (metadata == null) {
			if (resources != null) {
				metadata = resources.optJSONObject("metadata");	// data provided by getJSONResources(), if any
			}

			if (metadata != null) {
				return metadata;
			}

			if (data != null) {
				String text = null;
				try {
					text = getStringValue();
				} catch (Exception e) {
					//if an exception happens leave the text as null
				}
				
				if (text != null) {					
					String contentType = getContentType();
					// Matches html, xhtml or any subtype ending in +html, for example text/html or
					// application/xhtml+xml.
					if (contentType.matches("^.*/(x?html\\b.*|.*\\+x?html\\b.*)$")) {
						//metadata embedded in an html meta tag
						int index = text.indexOf("<meta name='troposphere' value='");
						if (index >= 0) {
							// 32 is the length of the marker, so the value runs from just after
							// its opening quote to the next single quote.
							String value = text.substring(index + 32, text.indexOf('\'', index + 33));
							metadata = new JSONObject(value);
						}
					} else if (contentType.matches("^.*/(json\\b.*|.*\\+json\\b.*)$")) {
						try {
							// Parses and caches the body via getJSONResources; a missing key or
							// unparsable body leaves metadata null, so the empty fallback applies.
							metadata = getJSONResources().getJSONObject("meta");	// JSON-style-transfer metadata
						} catch (Exception e) { }
					}
				}
			}
		}
		if (metadata == null) {
			metadata = new JSONObject();
		}
		return metadata;
	}
	
	/** optMetadata returns metadata if it exists or null if it doesn't. */
	public HashMap<String, Object> optMetadata () {
		// Returns the field without triggering any parsing, so it is null until getMetadata has
		// run.
		return metadata;
	}
	
	/** Content type taken from the response headers when not set explicitly. */
	public String getContentType() {
		//Check headers for content-type
		if (contentType == null) {		
			// If there is no header, or the value fails the pattern, the empty string is cached.
			// This way the lookup runs once and callers can call matches on the result.
			setContentType(getHeader("content-type"));
			if (contentType == null) {
				contentType = "";
			}
		}
		return contentType;
	}	
	
	public String getHeader(String h) {
		prepareHeaders();
		h = h.toLowerCase();
		// Linear, case-insensitive scan; the first key that matches wins.
		for (String key : mResponseHeaders.keySet()) {
			if (h.equals(key.toLowerCase())) {
				return mResponseHeaders.get(key);
			}
		}
		return null;
	}
	
	public Map<String, String> getResponseHeaders() {
		prepareHeaders();
		
		return mResponseHeaders;
	}
	
	private void prepareHeaders() {
		if (mResponseHeaders == null) {
			WebCacheMetadata md = null;
			if (url != null) {
				// With no url or no stored row the map becomes an immutable empty map.
				md = WebCache.getInstance().getHelper().getMetadata(url);
			}
			if (md == null) {
				mResponseHeaders = Collections.emptyMap();
			} else {
				mResponseHeaders = md.parseHeaders();
			}
		}
	}

	public String getLocation() {
		if (location == null) {			
			// Cached once found; with neither an x-location header nor a url, it stays null and
			// the lookup repeats on each call.
			location = getHeader("x-location");
			if (location == null) {
				location = url;
			}
		}
		return location;
	}
	
	public void setData(byte[] data) {
		// Values already derived from earlier bytes (string, resources, metadata) are not reset.
		this.data = data;
	}
	
	/** setParameter takes anything */
	public void setParameter(Object parameter) {
		this.parameter = parameter;
	}
	
	 /**
     * Set the response headers; null is ignored.
     * @param responseHeaders 
     */
    void setResponseHeaders(Map<String, String> responseHeaders) {
        if (responseHeaders != null ) {
            mResponseHeaders = responseHeaders;
        }
    }
    
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
		this.isError = statusCode >= 400;
	}
	
	/** setValue can be anything.  Your calling code should know what object to expect.
	 *  setValue will also work with getValue() */
	public void setValue(Object value) {
		this.value = value;
	}
	
	public void notifyListener (WebCache.AsyncRequestListener listener) {
		Utils.notifyAsyncListener(listener, this);
	}

	public void setContentType(String type) {		
		if (type != null) {
			// The lazy group stops at the first semicolon, so "text/html; charset=utf-8" becomes
			// "text/html". An empty string does not match and changes nothing.
			Pattern p = Pattern.compile("(.+?)(;.*)?");
			Matcher m = p.matcher(type);
			if (m.matches()) {
				type = m.group(1);
			contentType = type;
			}
		}
	}
	
	/** puts the HTTP status code into an "error" entry of the metadata */
	public void setErrorStatusCode (int statusCode) {
		// The error entry goes into the cached metadata object; statusCode and isError stay as
		// they are.
		JSONObject metadata = getMetadata();
		Map<String, Object> error = new HashMap<String, Object>();
		error.put("http_status", statusCode);
		metadata.put("error", error);
	}
	
	public JSONObject getJSONResources () {
		// Parsed once; if parsing fails, resources stays null and the next call retries.
		if (resources == null && data != null) {
			try {
				resources = new JSONObject(getStringValue());
			} catch (Exception e) { }
		}
		return resources;
	}
	
	public String getStringValue () {
		if (stringValue == null && data != null) {
			try {
				stringValue = new String(data, "UTF-8");
			} catch (UnsupportedEncodingException e) { }
		}
		return stringValue;
	}
	
	public long getExpirationDate() {	
		// -1 is stored before the lookup, so missing metadata or a non-positive lifetime is cached
		// as no expiry.
		if (expirationDate == 0) {
			WebCacheSQLiteHelper helper = WebCache.getInstance().getHelper();
			WebCacheMetadata metadata = helper.getMetadata(this.url);
			this.expirationDate = -1;
			if (metadata == null) {
				return -1;
			}
			
			if (metadata.freshnessLifetime <= 0) {
				this.expirationDate = -1;
			} else {
				// Seconds are converted to milliseconds, for example date 1000 and lifetime 60
				// give 1060000.
				this.expirationDate = (metadata.date + metadata.freshnessLifetime) * 1000L;
			}
		}
		return this.expirationDate;
	}
	
	public boolean isValid() {
		// A 200 or 304 counts only with a non-empty body, so a 200 with zero bytes is invalid.
		return ((this.statusCode == HttpURLConnection.HTTP_OK || this.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED)
						&&
				(this.data != null && this.data.length > 0));
	}
	
	public static CacheResponse okResponse () {
		return new CacheResponse(HttpURLConnection.HTTP_OK);
	}
	
	public static CacheResponse badRequestResponse () {
		return new CacheResponse(HttpURLConnection.HTTP_BAD_REQUEST);
	}
	
	public static CacheResponse conflictResponse () {
		return new CacheResponse(HttpURLConnection.HTTP_CONFLICT);
	}
	
	public static CacheResponse notFoundResponse (String url) {
		return new CacheResponse(url, null, HttpURLConnection.HTTP_NOT_FOUND);
	}
	
	public static CacheResponse notFoundResponse () {
		return new CacheResponse(HttpURLConnection.HTTP_NOT_FOUND);
	}
	
	public static CacheResponse forbiddenResponse () {
		return new CacheResponse(HttpURLConnection.HTTP_FORBIDDEN);
	}
	
	public static CacheResponse jsonResponse (String url, byte[] data) {
		return new CacheResponse(url, data, HttpURLConnection.HTTP_OK, "application/json");
	}
	
	public static CacheResponse jsonResponse (String json) {
		JSONObject j = new JSONObject(json);
		// The stored bytes are the JSONObject's re-serialised form; the empty url is not null, so
		// header lookups still run for "".
		return new CacheResponse("", j.getBytes(), HttpURLConnection.HTTP_OK, "application/json");
	}
	
	public static CacheResponse jsonResponse (JSONObject json) {
		return new CacheResponse("", json.getBytes(), HttpURLConnection.HTTP_OK, "application/json");
	}
	
	public void setLocation(String location) {
		this.location = location;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
