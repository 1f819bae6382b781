package com.ralnotor.troposphere.ads;

import android.view.View;

/**
 * Receives the outcome of an ad request.
 */
public interface AdLoadListener {
    /**
     * Called when the ad has successfully loaded.
     */
    void onAdLoadSuccess(View adView);

    /**
     * Called when an ad request failed.
     */
    void onAdLoadFail();
}
