package com.ralnotor.troposphere.interfaces;

/**
 * An indicator that is shown when loading occurs
 */
public interface LoadingIndicator {
	/**
	 * Neither call takes an argument, so a hide cannot tell which show it ends.
	 */
	void showIndicator();
	void hideIndicator();
}
