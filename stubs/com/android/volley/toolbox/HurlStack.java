/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Opens and sends one HTTP request through HttpURLConnection (redirects are left to BasicNetwork).
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HurlStack {
	private static final String[] METHODS = {"GET", "POST", "PUT"};
	private volatile String mUserAgent;

	public void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}

	/** Sends request to url with extraHeaders (the request's own headers win) and returns the connection. */
	public HttpURLConnection performRequest(String url, Request<?> request, Map<String, String> extraHeaders, int timeoutMs)
			throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeoutMs);
		connection.setReadTimeout(timeoutMs);
		connection.setUseCaches(false);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(METHODS[request.getMethod()]);
		if (mUserAgent != null) connection.setRequestProperty("User-Agent", mUserAgent);
		for (Map.Entry<String, String> header : extraHeaders.entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
		for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) connection.setRequestProperty(header.getKey(), header.getValue());
		if (request.hasBody()) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", request.getBodyContentType());
			try (OutputStream body = connection.getOutputStream()) {
				request.writeBody(body);
			}
		}
		return connection;
	}
}
