package com.ralnotor.troposphere.interfaces;

/**
 * Allows a controller to get notification when resource retrieval for a
 * controller is cancelled.
 */
public interface CancellableAsyncRequester {
	/**
	 * Called when resource retrieval for a controller is no longer desired
	 */
	void cancelDownloadingResources();
}
