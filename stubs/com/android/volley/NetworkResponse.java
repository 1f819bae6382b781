/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * A response as read from the server or the cache; headers are looked up without regard to case.
 */
package com.android.volley;

import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {
	public final int statusCode;
	public final byte[] data;
	public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	/** The data is the cached data: the server answered 304, or the fresh cache entry was served. */
	public final boolean notModified;

	public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers, boolean notModified) {
		this.statusCode = statusCode;
		this.data = data;
		if (headers != null) this.headers.putAll(headers);
		this.notModified = notModified;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}
}
