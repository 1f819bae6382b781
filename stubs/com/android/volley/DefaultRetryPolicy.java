/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Timeout and retries of a request: each retry after a timeout waits longer by the backoff multiplier.
 */
package com.android.volley;

public class DefaultRetryPolicy {
	private final int mInitialTimeoutMs;
	private final int mMaxNumRetries;
	private final float mBackoffMultiplier;

	public DefaultRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
		mInitialTimeoutMs = initialTimeoutMs;
		mMaxNumRetries = maxNumRetries;
		mBackoffMultiplier = backoffMultiplier;
	}

	/** The timeout of the given attempt, 0 being the first. */
	public int getTimeoutMs(int attempt) {
		float out = mInitialTimeoutMs;
		for (int i = 0; i < attempt; i++) out += out * mBackoffMultiplier;
		return (int) out;
	}

	public int getMaxNumRetries() {
		return mMaxNumRetries;
	}
}
