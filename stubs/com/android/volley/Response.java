/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * The parsed outcome of a request and the listeners that receive it.
 */
package com.android.volley;

public class Response<T> {
	public interface Listener<T> {
		void onResponse(T response);
	}

	public interface ErrorListener {
		void onErrorResponse(VolleyError error);
	}

	public final T result;
	/** What to store in the cache, null for nothing. */
	public final Cache.Entry cacheEntry;
	public final VolleyError error;

	private Response(T result, Cache.Entry cacheEntry, VolleyError error) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = error;
	}

	public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
		return new Response<>(result, cacheEntry, null);
	}

	public static <T> Response<T> error(VolleyError error) {
		return new Response<>(null, null, error);
	}

	public boolean isSuccess() {
		return error == null;
	}
}
