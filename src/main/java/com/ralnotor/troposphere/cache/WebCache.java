/*
 * Serves web resources to the app from a local cache, the network, or app-bundled data.
 * Synchronous get calls and the Volley request queue share the same metadata store (helper) and
 * body store (WebCacheData). A cache miss or a stale entry leads to a conditional request; a 304
 * reuses the stored body, and other responses are fetched, stored when cacheable, and followed
 * through redirects. Search and localstorage urls are answered locally. Offline, cached entries
 * are served unless they need strict revalidation; in that case the status is 450. Construction
 * sets up the Volley queue, an image loader and a process-wide cookie handler.
 */
package com.ralnotor.troposphere.cache;

import android.graphics.Bitmap;
import android.webkit.WebResourceResponse;

import androidx.collection.LruCache;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.bson.BSONParser;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.jsonmap.JSONObject;

public class WebCache {
	/**
	 * Applied separately to connecting and to reading, in milliseconds, for every connection
	 * opened by the private openConnection.
	 */
	public final static int CONNECTION_TIMEOUT = 10000;
	/**
	 * Status used when a failure has no more specific code, for example a plain IOException or any
	 * exception escaping the synchronous get.
	 */
	public final static int DEFAULT_RESPONSE_ERROR = 599;
	public final static String ANDROID_ASSET_FONTS = "/android_asset/fonts";
	/**
	 * Locale.ENGLISH keeps day and month names in English whatever the device locale is, as HTTP
	 * date headers need.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
	/**
	 * Sent by the Volley stack and by every connection opened here; setUserAgent replaces the
	 * leading part but always appends the same fixed suffix.
	 */
	public static String USER_AGENT = "Mozilla/5.0 (Linux; U; Android 2.2; en-us; Nexus One Build/ERD62) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17 Troposphere/5 (33dfdde6) pcch/2.2.2 (a9419db2)";
	public static String CACHE_URL;

	/**
	 * Metadata store; init runs in the constructor before the Volley cache can read from it.
	 */
	private final WebCacheSQLiteHelper helper = new WebCacheSQLiteHelper();
	private ImageLoader mImageLoader;
	private RequestQueue mRequestQueue;
	private HurlStack hurlStack;

	/**
	 * Lazy holder: the JVM initializes this class once, on the first getInstance call, so all
	 * callers share one instance built by the private constructor.
	 */
	private static final class InstanceHolder {
		public static final WebCache instance = new WebCache();
	}

	public static WebCache getInstance() {
		return InstanceHolder.instance;
	}

	public WebCacheSQLiteHelper getHelper() {
		return helper;
	}

	static { // CACHE_URL is the scheme and host of the initial url.
		// CACHE_URL becomes the scheme, "://", the host and a trailing slash, dropping port, path
		// and query; on a URISyntaxException it stays null.
		try {
			URI uri = new URI(Config.getInitialUrl());
			CACHE_URL = uri.getScheme() + "://" + uri.getHost() + "/";
		} catch (URISyntaxException e) {}
	}

	private WebCache() {
		helper.init();
		// With keep-alive off, HttpURLConnection opens a new socket for each request instead of
		// reusing pooled ones.
		System.setProperty("http.keepAlive", "false");
		hurlStack = new HurlStack();		
		hurlStack.setUserAgent(USER_AGENT);
		// One proxy cache serves as the queue's cache and is also given to BasicNetwork, so queued
		// requests read and write the same entries as the synchronous get.
		final VolleyProxyCache cache = new VolleyProxyCache();
		mRequestQueue = new RequestQueue(cache, new BasicNetwork(hurlStack, cache));
		mRequestQueue.start(); // start() cancels all pending threads first.
		mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
			// androidx LruCache counts each entry as size one unless sizeOf is overridden, so at
			// most 20 bitmaps stay in memory.
			private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

			@Override
			public Bitmap getBitmap(String url) {
				return cache.get(url);
			}

			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cache.put(url, bitmap);
			}
		});
		// Accept cookies and persist them for HttpURLConnection
		android.webkit.CookieSyncManager.createInstance(BaseApp.getInstance());
		android.webkit.CookieManager aCookieMgr = android.webkit.CookieManager.getInstance();
		aCookieMgr.setAcceptCookie(true);
		// The cookie store is built over the WebView CookieManager. It is then installed as the
		// default CookieHandler, so every HttpURLConnection in the process sends and stores
		// cookies through it.
		PersistentCookieStore cookieStore = new PersistentCookieStore(BaseApp.getInstance(), aCookieMgr);
		java.net.CookieManager cookieManager = new java.net.CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault(cookieManager);
	}

	/**
	 * Returns null when the url has no metadata; otherwise stored data, or bundle data if none is
	 * stored. Staleness is not checked, and the url is used without removing a fragment.
	 */
	public byte[] getCachedData(String url) {
		final WebCacheMetadata metadata = helper.getMetadata(url);
		if (metadata == null) return null;
		return getData(metadata);
	}
	
	/** 
	 * Synchronously get the web resource for a given URL. With "Cache-Control: max-stale" only the cache is consulted.
	 * @param _url
	 * @param headers
	 * @return
	 */
	public CacheResponse get(final String _url, JSONObject headers) {
		// Only the exact value "max-stale" takes the cache-only path. The fragment is removed for
		// the lookup, but the response keeps the original url and reports 200 whatever status was
		// stored; cached redirects are not followed here.
		final String cacheControl = headers.optString("Cache-Control");
		if ("max-stale".equals(cacheControl)) {
			String url = Utils.removeFragment(_url);
			final WebCacheMetadata metadata = helper.getMetadata(url);
			if (metadata == null) return CacheResponse.NOT_FOUND;
			return createCacheResponse(_url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
		} else {
			return get(_url);
		}
	}
	public CacheResponse get(final String url) {
		return get(url, false);
	}
	/** 
	 * Synchronously get the web resource for a given URL. This method blocks until the resources has been retrieved completely.
	 * @param _url
	 * @param ignoreStale if true, a cached entry is returned even if it is stale
	 * @return
	 */
	public CacheResponse get(final String _url, final boolean ignoreStale) {
		// Removing the fragment makes "a#x" and "a#y" share one entry, while the response still
		// carries _url.
		String url = Utils.removeFragment(_url);
		// Search and localstorage urls are answered without any metadata lookup or network access.
		// The search prefix is compared against the lowercased url; the localstorage prefix is
		// matched case-sensitively.
		if (url.toLowerCase().startsWith(WebCacheSQLiteHelper.SEARCH_URL)) return helper.search(url);
		if (url.startsWith("http://localstorage")) return getFromLocalstorage(url);
		final WebCacheMetadata metadata = helper.getMetadata(url);

		// Offline: missing or strict entries give 450, cached redirects are followed from the
		// cache, and anything else is served as 200 even when stale.
		if (!Environment.env.isInternetAvailable()) {
			if (metadata == null || metadata.isStrictRevalidate()) {
				return createCacheResponse(_url, null, 450, metadata); // offline, not cached
			} else if(isRedirect(metadata.statusCode)) {
				return getRedirectedResponse(metadata.getHeader("location"), 1, _url, _url);
			} else {
				return createCacheResponse(_url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
			}
		}
		
		// metadata == null if we've never seen this url before, such as the initial url
		HttpURLConnection connection = null;
		try {
			if (metadata != null) {
				// A fresh entry, or any entry when ignoreStale is set, is answered from the cache
				// with its stored status and no network request.
				if (ignoreStale || !isStale(metadata)) {
					if(isRedirect(metadata.statusCode)) {
						return getRedirectedResponse(metadata.getHeader("location"), 1, _url, _url);
					} else {
						return createCacheResponse(_url, getData(metadata), metadata.statusCode, metadata);
					}
				} else {
					// A stale entry gets a conditional request carrying its validators; validate
					// turns failures on non-strict entries into 304 so the stored body is served.
					connection = openConnection(url, metadata, null);
					int statusCode = validate(connection, metadata);
					if(statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {//catch 304
						// On 304 the stored body is reused. The metadata is saved again with the
						// new response headers and the connection's final url, but only if those
						// headers still allow caching.
						byte[] data = getData(metadata);
						if(isCacheable(url, connection))
							helper.save(url, connection.getURL().toString(), statusCode, connection.getHeaderFields(), data.length);
						return createCacheResponse(_url, data, HttpURLConnection.HTTP_OK, metadata);
					} else if (isRedirect(statusCode)) {
						return getRedirectedResponse(connection.getHeaderField("location"), 1, _url, _url);
					}
				}
			}
			// Reached with no metadata, or after validation returned 200 or 300. The open
			// connection is passed on, so fetch reads the status already received instead of
			// sending a second request.
			return fetch(url, connection, metadata, _url, null, 0);
		} catch (Exception x) {
			// Exceptions that validate and fetch do not handle themselves end here as 599 with no
			// data.
			return new CacheResponse(_url, null, DEFAULT_RESPONSE_ERROR);
		} finally {
			if (connection != null) connection.disconnect();
		}
	}
	
	private CacheResponse getRedirectedResponse(String location, int redirectCount, String _url, String _location) {
		HttpURLConnection connection = null;
		// A redirect without a Location header ends as 404.
		if(location == null) 
			return new CacheResponse(_url, null, HttpURLConnection.HTTP_NOT_FOUND);
		// The location is resolved against the url that issued the redirect, and that url is
		// passed on as _location.
		location = Utils.realUrl(location, _location);
		// Counting starts at 1 for the first target. Targets 1 to 5 are requested, and a sixth
		// redirect yields 500 instead of being followed.
		if(redirectCount == 6) // too many redirects
			return new CacheResponse(_url, null, HttpURLConnection.HTTP_INTERNAL_ERROR);
		// The steps mirror get(String, boolean), without ignoreStale. Every response is built with
		// the original _url, so the caller sees the answer under the url it asked for.
		final WebCacheMetadata metadata = helper.getMetadata(location);

		if (!Environment.env.isInternetAvailable()) {
			if (metadata == null || metadata.isStrictRevalidate()) {
				// Null metadata is passed, so this 450 response carries no headers.
				return createCacheResponse(_url, null, 450, null); // offline, not cached
			} else if(isRedirect(metadata.statusCode)){
				return getRedirectedResponse(metadata.getHeader("location"), redirectCount + 1, _url, location);
			} else {
				return createCacheResponse(_url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
			}
		}
		try {
			if(metadata != null) {
				if(!isStale(metadata)) {
					if(isRedirect(metadata.statusCode)){
						return getRedirectedResponse(metadata.getHeader("location"), redirectCount + 1, _url, location);
					} else {
						return createCacheResponse(_url, getData(metadata), metadata.statusCode, metadata);
					}
				} else {
					connection = openConnection(location, metadata, null);
					int statusCode = validate(connection, metadata);
					if(statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {//catch 304
						byte[] data = getData(metadata);
						if(isCacheable(location, connection))
							helper.save(location, connection.getURL().toString(), statusCode, connection.getHeaderFields(), data.length);
						return createCacheResponse(_url, data, HttpURLConnection.HTTP_OK, metadata);
					} else if (isRedirect(statusCode)) {
						return getRedirectedResponse(connection.getHeaderField("location"), redirectCount + 1, _url, location);
					}
				}
			}
				// Only when fetch has to open a new connection is _location sent as its Referer.
				return fetch(location, connection, metadata, _url, _location, redirectCount);
			} catch (Exception x) {
				return new CacheResponse(_url, null, DEFAULT_RESPONSE_ERROR);
			} finally {
				if (connection != null) connection.disconnect();
			}

	}

	public CacheRequest get(String url, AsyncRequestListener listener) {
		return get(url, listener, null);
	}
	
	/**
	 * Headers may be null, as in the two-argument overload.
	 */
	public CacheRequest get(String url, AsyncRequestListener listener, HashMap<String, Object> headers) {
		return get(new CacheRequest(url, listener, headers));
	}

	public CacheRequest get(final CacheRequest request) {
		// Try to give a quick answer if it's already in the cache, otherwise queue the request.
		final String url = request.getUrl();
		// A quick answer is tried only on the UI thread for http or https urls. Otherwise the
		// request is queued, and its listener is called asynchronously.
		if (Utils.isUiThread() && url.matches("https?://.*") && canMakeQuickReturn(request)) return request;
			
		// The same request object is returned, so the caller can use it to cancel or track the
		// request.
		mRequestQueue.add(request);
		return request;
	}

	/** 
	 * Fetches the resource from the network and follows redirects. Cacheable responses are stored.
	 * On failure the cached data is returned, unless the entry has to be strictly revalidated.
	 * @param url
	 * @param connection
	 * @param metadata
	 * @param _url
	 * @param _location
	 * @param redirectCount
	 * @return
	 */
	private CacheResponse fetch(final String url, HttpURLConnection connection, WebCacheMetadata metadata, String _url, String _location, int redirectCount) {
		int statusCode = DEFAULT_RESPONSE_ERROR;
		// A missing entry counts as strict, since there is no cached body to fall back on.
		final boolean strictRevalidate = metadata == null || metadata.isStrictRevalidate();

		try {
			// A connection is opened here only if the caller had none; the connection validated in
			// get is reused.
			if (connection == null) connection = openConnection(url, metadata, _location);
			statusCode = connection.getResponseCode();

			if(isRedirect(statusCode)) {
				// A cacheable redirect is stored with size 0, so later offline or fresh lookups
				// can follow it without the network. From get, redirectCount 0 becomes 1.
				if (isCacheable(url, connection)) {
					final int size = 0;
					helper.save(url, connection.getURL().toString(), statusCode, connection.getHeaderFields(), size);
				}
				return getRedirectedResponse(connection.getHeaderField("location"), redirectCount + 1, _url, url);
			}

			// A 500 body is read and returned like a 200 body, but isCacheable rejects status 500,
			// so it is never stored.
			if (statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE
					|| statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
				InputStream input = null;
				ByteArrayOutputStream output = null;
				try {
					input = connection.getInputStream();
					final String contentEncoding = connection.getContentEncoding();
					// Only the exact encoding "gzip" is unwrapped, so stored and returned data are
					// decompressed and the saved size is the decompressed length.
					if (contentEncoding != null && contentEncoding.equals("gzip")) input = new GZIPInputStream(input);
					output = new ByteArrayOutputStream();
					final byte[] buffer = new byte[4096];
					int read;
					while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
					final byte[] data = output.toByteArray();
					// The body is written to WebCacheData only when the response is cacheable;
					// otherwise it just goes back to the caller.
					if (isCacheable(url, connection)) {
						helper.save(url, connection.getURL().toString(), statusCode, connection.getHeaderFields(), data.length);
						WebCacheData.put(url, data);
					}
					final CacheResponse out = new CacheResponse(_url, data, statusCode);
					// The location is the connection's final url; redirects are off, so this is
					// the url that was requested.
					out.setLocation(connection.getURL().toString());
					out.setContentType(connection.getContentType());
					return out;
				} finally {
					if (input != null) input.close();
					if (output != null) output.close();
				}
			}

			// Server error: serve the cached data if allowed
			if (!strictRevalidate && statusCode >= 500 && statusCode < 600) {
				// Status 500 never reaches this point. For example, a 503 on a non-strict entry
				// returns the old body as 200 with the new content type.
				final CacheResponse out = new CacheResponse(_url, getData(metadata), HttpURLConnection.HTTP_OK);
				out.setLocation(connection.getURL().toString());
				out.setContentType(connection.getContentType());
				return out;
			}
				
		} catch (MalformedURLException x) {
			statusCode = HttpURLConnection.HTTP_BAD_REQUEST;
		} catch (ProtocolException x) {
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} catch (UnknownHostException x) {
			// For example, a failed host lookup gives 400 while the device reports internet access
			// and 450 otherwise.
			statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST : 450; // NXDOMAIN
		} catch (ConnectException x) {
			statusCode = 450;
		} catch (SocketException x) { // Can also be caused by 'network is unreachable'.
			statusCode = Utils.isInternetAvailable() ? DEFAULT_RESPONSE_ERROR : 450;
		} catch (SocketTimeoutException x) {
			statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_CLIENT_TIMEOUT : 450;
		} catch (IOException x) {
			statusCode = DEFAULT_RESPONSE_ERROR;
		} finally {
			if (connection != null) connection.disconnect();
		}
		// Every other outcome ends here, for example a 404 or a caught exception. Strict entries
		// get that status with no data. Non-strict entries get their cached body as 200, so a 404
		// on a cached page still shows the old copy.
		return strictRevalidate ? createCacheResponse(_url, null, statusCode, metadata) : createCacheResponse(_url, getData(metadata), HttpURLConnection.HTTP_OK, metadata);
	}

	private static CacheResponse createCacheResponse(final String _url, final byte[] data, final int statusCode, final WebCacheMetadata metadata) {
		final CacheResponse out = new CacheResponse(_url, data, statusCode);
		// Headers come from the stored metadata, so a response without metadata has none.
		if (metadata != null) out.setResponseHeaders(metadata.parseHeaders());
		return out;
	}

	private static HttpURLConnection openConnection(String url, WebCacheMetadata metadata, String refererUrl) throws IOException {
		final HttpURLConnection connection = openConnection(new URL(url));
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setReadTimeout(CONNECTION_TIMEOUT);
		// Turning off the platform's own HTTP cache means only this class decides what is served
		// from storage.
		connection.setUseCaches(false);
		connection.addRequestProperty("User-Agent", USER_AGENT);
		connection.addRequestProperty("Accept-Encoding", "gzip");
		// With automatic redirects off, 3xx responses reach this code, which caches them and
		// counts the hops.
		connection.setInstanceFollowRedirects(false);
		if (metadata != null) {
			// Sending the stored Last-Modified and ETag values makes the request conditional, so
			// the server can answer 304 without a body.
			final String lastModified = metadata.getHeader("last-modified");
			if (lastModified != null) connection.addRequestProperty("If-Modified-Since",lastModified);
			final String etag = metadata.getHeader("etag");
			if (etag != null) connection.addRequestProperty("If-None-Match", etag);
		}
		if (refererUrl != null) connection.addRequestProperty("Referer", refererUrl);
		return connection;
	}

	/**
	 * Revalidates a stale cache entry. Unless the entry has to be strictly revalidated, failures count as HTTP_NOT_MODIFIED.
	 * @param connection
	 * @param metadata
	 * @return
	 */
	private static int validate(HttpURLConnection connection, WebCacheMetadata metadata) {
		int statusCode = DEFAULT_RESPONSE_ERROR;

		try {
			statusCode = connection.getResponseCode();
			// These statuses are returned unchanged for any entry. get treats 304 as a cache hit
			// and 301, 302 and 303 as redirects, and sends 200 and 300 on to fetch.
			if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED 
					|| statusCode == HttpURLConnection.HTTP_OK
					|| statusCode == HttpURLConnection.HTTP_MULT_CHOICE
					|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
					|| statusCode == HttpURLConnection.HTTP_MOVED_TEMP
					|| statusCode == HttpURLConnection.HTTP_SEE_OTHER) {
				return statusCode;
			}
		} catch (ProtocolException x) {
			statusCode = HttpURLConnection.HTTP_INTERNAL_ERROR;
		} catch (UnknownHostException x) {
			statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST : 450; // NXDOMAIN
		} catch (SocketException x) {
			statusCode = Utils.isInternetAvailable() ? DEFAULT_RESPONSE_ERROR : 450;
		} catch (SocketTimeoutException x) {
			statusCode = Utils.isInternetAvailable() ? HttpURLConnection.HTTP_CLIENT_TIMEOUT : 450;
		} catch (IOException x) {
			statusCode = DEFAULT_RESPONSE_ERROR;
		}
		// Any other result, such as 404, 307 or a timeout, becomes 304 for non-strict entries;
		// strict entries get the real code. The metadata must not be null.
		return metadata.isStrictRevalidate() ? statusCode : HttpURLConnection.HTTP_NOT_MODIFIED;
	}

	private static boolean isStale(final WebCacheMetadata metadata) {
		// Times are in seconds. With date 1000 and freshnessLifetime 60, the entry is fresh at
		// 1059 and stale at 1060; a lifetime of 0 or less is always stale.
		return metadata.freshnessLifetime <= 0 ? true : (System.currentTimeMillis() / 1000 - metadata.date) >= metadata.freshnessLifetime;
	}
	public static boolean isCacheable(int statusCode, Map<String, String> headerFields) {
		//Check if file should be cached
		if (headerFields == null) return false;
		// Keys are looked up exactly as "Cache-Control", "Expires", "Last-Modified" and "Etag".
		// For example, 200 with only Expires returns true, 200 with none of these headers returns
		// false, and 404 returns false.
		final String ccheader = headerFields.get("Cache-Control");
		if(ccheader != null && ccheader.toLowerCase().contains("no-store")) return false;
		//Check if status code is valid for caching
		if(statusCode == HttpURLConnection.HTTP_OK ||  
				statusCode == HttpURLConnection.HTTP_NOT_AUTHORITATIVE || 
				isRedirect(statusCode) ) {
			if(ccheader == null || !ccheader.contains("max-age")) { 
				// check for expire settings, then Last-Modified and Etag validators
				if(headerFields.get("Expires") == null && headerFields.get("Last-Modified") == null 
						&& headerFields.get("Etag") == null)
					return false;
			}
		} else {
			return false;
		}
		return true;
	}
	/**
	 * Checks Cache-Control for no-store (then the cached entry is deleted) and if statuscode is 200, 203 (non-authoritative information) or
	 * a redirection, then caching is allowed. Any other statuscode means caching is not allowed. If headers like max-age, Expires, 
	 * Last-Modified or Etag exist, it is cacheable, every other case it is not cacheable.
	 * @param url
	 * @param connection
	 * @return
	 */
	private boolean isCacheable(String url, HttpURLConnection connection) {
		// Unlike the static variant, no-store also deletes any existing entry for the url, so an
		// older copy is not served later.
		final String ccheader = connection.getHeaderField("cache-control");
		if(ccheader != null && ccheader.toLowerCase().contains("no-store")) {
			delete(url);
			return false;
		}
		//Check if status code is valid for caching
		int status = 0;
		try {
			// An IOException while reading the status counts as not cacheable.
			status = connection.getResponseCode();
		} catch (IOException e1) {
			return false;
		}
		if(status == HttpURLConnection.HTTP_OK ||  
				status == HttpURLConnection.HTTP_NOT_AUTHORITATIVE || 
				isRedirect(status) ) {
			if(ccheader == null || !ccheader.contains("max-age"))
				// check for expire settings, then Last-Modified and Etag validators
				if(connection.getHeaderField("Expires") == null && connection.getHeaderField("Last-Modified") == null 
				&& connection.getHeaderField("Etag") == null)
					return false;
		} else {
			return false;
		}
		return true;
		
	}
	/**
	 * Gets the cached data of an entry, falling back to the bundle cache.
	 * 
	 * @param metadata
	 * @return
	 */
	private static byte[] getData(final WebCacheMetadata metadata) {
		if (metadata == null) return null;
		// If WebCacheData returns nothing or an empty array, the bundle cache is asked for the
		// same url.
		final byte[] out = WebCacheData.get(metadata.url, metadata.isDataInFile());
		return out == null || out.length == 0 ? BundleCache.getInstance().getData(metadata.url) : out;
	}
	
	private class VolleyProxyCache implements Cache {
		/**
		 * Returning null for a url without metadata gives the queue a cache miss. Otherwise the
		 * entry carries the stored validators, freshness, date and strictness, so queued requests
		 * can revalidate.
		 */
		public Cache.Entry get(String url) {
			url = Utils.removeFragment(url);
			final Cache.Entry out = new Cache.Entry();
			final WebCacheMetadata metadata = helper.getMetadata(url);
			if (metadata == null) return null;
			out.data = getData(metadata);
			out.etag = metadata.getHeader("etag");
			out.ttl = metadata.getFreshnessLifetime();
			out.serverDate = metadata.date;
			out.lastModified = metadata.getHeader("last-modified");
			out.strictRevalidate = metadata.isStrictRevalidate();
			out.responseHeaders = metadata.parseHeaders();
			return out;
		}

		public void initialize() {}

		public void invalidate(String key, boolean fullExpire) {}

		public void put(String url, Entry entry, int statusCode) {
			// The fragment is removed so keys match the synchronous get. Without data, the
			// metadata is saved with size 0 and any stored body is left in place.
			url = Utils.removeFragment(url);
			final byte[] data = entry.data;
			helper.save(url, entry.responseHeaders, statusCode, data == null ? 0 : data.length);
			if (data != null) WebCacheData.put(url, data);
		}

		public void remove(String url) {
			// Only the metadata is deleted here; delete on WebCache also removes the stored body.
			url = Utils.removeFragment(url);
			helper.delete(url);
		}

		public void clear() {}
		
	}

	/**
	 * Maps a failure to the status codes used elsewhere in this class, using 450 for offline
	 * cases. Here a MalformedURLException gives 450, and a timeout always gives 408.
	 */
	public int getErrorCode(Throwable e) {
		if (e instanceof MalformedURLException) {//catch malformed urls
			return 450;
		} else if (e instanceof ProtocolException) { 
			return HttpURLConnection.HTTP_INTERNAL_ERROR;
		} else if (e instanceof UnknownHostException) { // NXDOMAIN
			return Utils.isInternetAvailable() ? HttpURLConnection.HTTP_BAD_REQUEST : 450;
		}  else if (e instanceof SocketException) { // Can also be caused by 'network is unreachable'.
			return Utils.isInternetAvailable() ? DEFAULT_RESPONSE_ERROR : 450;
		} else if (e instanceof SocketTimeoutException) {
			return HttpURLConnection.HTTP_CLIENT_TIMEOUT;
		} else if(e instanceof FileNotFoundException) {
			return HttpURLConnection.HTTP_NOT_FOUND;
		} else {
			return DEFAULT_RESPONSE_ERROR;
		}
	}
	
	public static HttpURLConnection openConnection(URL url) throws IOException {
		// Base connection used by the private openConnection. It also sets Accept to any type,
		// which the overload does not add.
		final HttpURLConnection out = (HttpURLConnection) url.openConnection();
		out.addRequestProperty("User-Agent", USER_AGENT);
		out.addRequestProperty("Accept-Encoding", "gzip");
		out.setRequestProperty("Accept", "*/*");
		return out;
	}

	/**
	 * Cancels all requests that have the tag specified by 'tag'.
	 * @param tag
	 * @return
	 */
	 public boolean cancelAll(final Object tag) {
		 // A null tag returns false without touching the queue.
		 return tag != null && mRequestQueue.cancelAll(tag);
	 }
	 
	 /**
	  * Is any instance of 'url' still being run through the WebCache?
	  * @param url
	  * @return
	  */
	 public boolean hasUnfinishedRequests(String url) {
		 return mRequestQueue.hasUnfinishedRequests(url);
	 }

	 private static CacheResponse getFromLocalstorage(String url) {
		final byte[] data = Localstorage.get(url);
		// Missing or empty data gives 404; stored data comes back as 200 with no headers.
		return data == null || data.length == 0 ? new CacheResponse(url, null, HttpURLConnection.HTTP_NOT_FOUND) : new CacheResponse(url, data, HttpURLConnection.HTTP_OK);
	}

	/**
	 * Synchronized so deletes from different threads do not interleave. Localstorage urls are
	 * removed only from Localstorage; all others lose both metadata and body.
	 */
	synchronized public void delete(final String url) {
		if (url.startsWith("http://localstorage")) {
			Localstorage.remove(url);
		} else {
			helper.delete(url);
			WebCacheData.delete(url);
		}
	}

	public static void setUserAgent(String userAgent) {  
		if (userAgent != null) 
			USER_AGENT = userAgent + " Troposphere/5 (33dfdde6) pcch/2.2.2 (a9419db2)";
		getInstance().hurlStack.setUserAgent(USER_AGENT);
	}

	synchronized public void setVersion(final String namespace, final int version) {
		// Synchronized with delete, so version writes and deletes on this instance do not overlap.
		helper.setDBVersion(namespace, version);
	}

	public int getVersionOfDatabase(final String namespace) {
		final int out = helper.getDBVersion(namespace);
		return out == 0 ? BundleCache.getVersionOfDatabase(namespace) : out; // 0 means not in the cache, so ask the bundle
	}

	/**
	 * Stores or deletes the cache entry described by a BSON record.
	 * @param bson
	 */
	public void updateWithBSON(final BSONParser.BSON bson) {
		// Null headers mean the record removes the entry. Otherwise data is stored before the
		// metadata, and null data saves size 0 while leaving any stored body untouched.
		final String url = bson.url;
		final byte[] data = bson.value;
		final String headers = bson.headers;
		final int statusCode = bson.statusCode;
		
		if (headers == null) {
			delete(url);
		} else {
			if (data != null) WebCacheData.put(url, data);
			helper.save(url, headers, statusCode, data == null ? 0 : data.length); 
		}
	}

	public static ImageLoader getImageLoader() {
		// Loader on the shared queue, with its in-memory cache of up to 20 bitmaps.
		return getInstance().mImageLoader;
	}

	/**
	 * Does the url point to a font in the app's assets?
	 * @param url
	 * @return
	 */
	public static boolean isAssetFont(final String url) {
		// The marker may appear anywhere in the url, whatever the scheme or host.
		return url.contains(ANDROID_ASSET_FONTS);
	}

	public static WebResourceResponse assetFont(final String url) {
		try {
			// For example, a url ending in "/android_asset/fonts/x.ttf" opens the asset
			// "fonts/x.ttf". MIME type and encoding are left null, and a missing asset returns
			// null.
			final String assetPath = "fonts" + url.substring(url.indexOf(WebCache.ANDROID_ASSET_FONTS) + WebCache.ANDROID_ASSET_FONTS.length());
			final InputStream input = BaseApp.getInstance().getAssets().open(assetPath);
			return new WebResourceResponse(null, null, input);
		} catch (IOException x) {
			return null;
		}
	}

	/**
	 * Whether a request can be answered without accessing the queue. Currently never.
	 * @param request
	 * @return
	 */
	private boolean canMakeQuickReturn(CacheRequest request) {
		return false;
	}

	public static boolean isRedirect(int statusCode) {
		// Only 301, 302, 303 and 307 count; 300 and 308 are not treated as redirects.
		return statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER
				|| statusCode == 307;
	}

	/**
	 * Only requestFinished must be implemented; the other three callbacks default to doing
	 * nothing.
	 */
	public interface AsyncRequestListener {
		public void requestFinished(CacheResponse response);
		default public void processResponse(CacheResponse response) { }
		default public void requestFailed(CacheResponse response) { }
		default public void onCancel() { }
	}

	/**
	 * All four callbacks do nothing, so a subclass overrides only those it needs.
	 */
	public static class AsyncRequestAdapter implements AsyncRequestListener {

		@Override
		public void requestFinished(CacheResponse response) { }

		@Override
		public void processResponse(CacheResponse response) { }

		@Override
		public void requestFailed(CacheResponse response) { }

		@Override
		public void onCancel() { }
		
	}
}
