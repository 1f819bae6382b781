package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

/**
 * The error handling interface.
 */
public interface ErrorHandler {
	/**
	 * Shows the error described by the given response.
	 */
	void showError(CacheResponse errorResponse);
	
	/**
	 * Shows the error described by the given response.
	 * 
	 * @param cacheResponse
	 *            The error response
	 * @param modal
	 *            Whether the error is shown in the modal
	 */
	void showError(CacheResponse cacheResponse, boolean modal);
	
	/**
	 * Displays the given string as an error.
	 * 
	 * @param error
	 *            Error string to display
	 */
	void showError(String error);
}
