/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * The server did not answer in time, retries included.
 */
package com.android.volley;

public class TimeoutError extends VolleyError {
}
