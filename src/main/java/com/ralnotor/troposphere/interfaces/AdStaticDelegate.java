package com.ralnotor.troposphere.interfaces;

import android.view.View;

/**
 * Notified when an ad view is activated or deactivated.
 */
public interface AdStaticDelegate {
	/**
	 * The affected ad view is passed in, so one delegate can serve several views.
	 */
	void adViewActivated(View adView);
	void adViewDeactivated(View adView);
}
