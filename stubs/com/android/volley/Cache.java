/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * The cache the RequestQueue reads and fills; the app implements it (WebCache.VolleyProxyCache).
 */
package com.android.volley;

import java.util.Map;

public interface Cache {
	Entry get(String url);

	/** Stores the entry for url; statusCode is the HTTP status the entry stands for. */
	void put(String url, Entry entry, int statusCode);

	void remove(String url);

	class Entry {
		public byte[] data;
		public String etag;
		/** The Last-Modified header as sent by the server. */
		public String lastModified;
		/** Unix time of the response in seconds (from its Date header). */
		public long serverDate;
		/** Freshness lifetime in seconds, counted from serverDate. */
		public long ttl;
		/** The entry may not be served without the server's consent (no-cache, must-revalidate). */
		public boolean strictRevalidate;
		/** A request for this entry may report 304 when the data has not changed. */
		public boolean allow304;
		public Map<String, String> responseHeaders;
	}
}
