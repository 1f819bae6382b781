/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * The server could not be reached (no route, unknown host, connection refused).
 */
package com.android.volley;

public class NoConnectionError extends VolleyError {
	public NoConnectionError(Throwable cause) {
		super(cause);
	}
}
