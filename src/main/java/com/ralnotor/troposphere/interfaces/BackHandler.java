package com.ralnotor.troposphere.interfaces;

/**
 * Allows controllers to set a back button response
 */
public interface BackHandler {
	/**
	 * Called when the back button is pressed.
	 */
	void backPressed();
	
}
