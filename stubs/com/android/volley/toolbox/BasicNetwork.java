/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Performs a request over the HurlStack: conditional headers from the request's cache entry, a 304 answered
 * with the cached data and merged headers, redirects followed (up to 5) and reported to the request, retries
 * after timeouts by the request's DefaultRetryPolicy. A response marked no-store removes the cached entry.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class BasicNetwork {
	private static final int MAX_REDIRECTS = 5;
	private final HurlStack mStack;
	private final Cache mCache;

	public BasicNetwork(HurlStack stack, Cache cache) {
		mStack = stack;
		mCache = cache;
	}

	/** Returns a 2xx or 304 response; other statuses and failures are thrown. */
	public NetworkResponse performRequest(Request<?> request) throws VolleyError {
		for (int attempt = 0; ; attempt++) {
			try {
				return fetch(request, request.getRetryPolicy().getTimeoutMs(attempt));
			} catch (SocketTimeoutException x) {
				if (attempt >= request.getRetryPolicy().getMaxNumRetries()) throw new TimeoutError();
			} catch (UnknownHostException | ConnectException x) {
				throw new NoConnectionError(x);
			} catch (IOException x) {
				throw new VolleyError(x);
			}
		}
	}

	private NetworkResponse fetch(Request<?> request, int timeoutMs) throws IOException, VolleyError {
		final Cache.Entry entry = request.getCacheEntry();
		final Map<String, String> conditional = new HashMap<>();
		if (entry != null && entry.etag != null) conditional.put("If-None-Match", entry.etag);
		if (entry != null && entry.lastModified != null) conditional.put("If-Modified-Since", entry.lastModified);
		String url = request.getLocationUrl();
		for (int redirects = 0; ; redirects++) {
			final HttpURLConnection connection = mStack.performRequest(url, request, conditional, timeoutMs);
			try {
				final int status = connection.getResponseCode();
				final Map<String, String> headers = new HashMap<>();
				for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
					if (header.getKey() != null) headers.put(header.getKey(), String.join(", ", header.getValue()));
				}
				final String location = connection.getHeaderField("Location");
				if (status >= 300 && status < 400 && status != 304 && location != null && redirects < MAX_REDIRECTS) {
					url = new URL(new URL(url), location).toString();
					request.setRedirectUrl(url);
					continue;
				}
				if (status == 304) {
					if (entry == null) return new NetworkResponse(304, null, headers, true);
					final NetworkResponse out = new NetworkResponse(304, entry.data, entry.responseHeaders, true);
					out.headers.putAll(headers);
					return out;
				}
				final String cacheControl = connection.getHeaderField("Cache-Control");
				if (cacheControl != null && cacheControl.toLowerCase().contains("no-store")) mCache.remove(request.getUrl());
				final NetworkResponse out = new NetworkResponse(status, read(connection, status), headers, false);
				if (status < 200 || status > 299) throw new VolleyError(out);
				return out;
			} finally {
				connection.disconnect();
			}
		}
	}

	private static byte[] read(HttpURLConnection connection, int status) throws IOException {
		InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
		if (input == null) return new byte[0];
		if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) input = new GZIPInputStream(input);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) out.write(buffer, 0, read);
			return out.toByteArray();
		} finally {
			input.close();
		}
	}
}
