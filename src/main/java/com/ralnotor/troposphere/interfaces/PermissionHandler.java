package com.ralnotor.troposphere.interfaces;

/**
 * Receives the results of permission requests.
 */
public interface PermissionHandler {
	/**
	 * Mirrors the Android callback: permissions and grantResults are parallel, and both may be
	 * empty if the request was interrupted.
	 */
	void onRequestPermissionsResult(int requestCode, String[] permissions,
                                    int[] grantResults);
}
