package com.ralnotor.troposphere.interfaces;

/**
 * Responds to hardware key events
 */
public interface HardwareKeyListener {
	/**
	 * Only the key code is passed, so a press cannot be told apart from a release.
	 */
	void onHardwareKey(int keyCode);
}
