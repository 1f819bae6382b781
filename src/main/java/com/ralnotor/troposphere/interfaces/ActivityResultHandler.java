/*
 * Callback that receives an Android activity result with its request and result codes.
 */
package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/**
 * Receives activity results.
 */
public interface ActivityResultHandler {
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
