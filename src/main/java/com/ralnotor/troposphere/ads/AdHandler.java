/*
 * Contract for an ad provider: getAdView builds a typed wrapper from JSON, the refresh and load
 * hooks default to no-ops, and destroying a view goes to Utils.destroyView.
 */
package com.ralnotor.troposphere.ads;

import android.view.View;

import com.ralnotor.troposphere.utils.Utils;

import org.jsonmap.JSONObject;

public interface AdHandler<T extends AdViewWrapper> {

    T getAdView(JSONObject json, AdLoadListener adLoadListener, int layoutWidthPx);

    default void refreshAd(T wrapper, JSONObject json, AdLoadListener adLoadListener) {}

    default void startLoad(T wrapper) {}

    default void destroyAdView(View adView) {
        Utils.destroyView(adView);
    }

    AdViewSize getBigAdSize();
}
