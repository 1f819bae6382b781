/*
 * Stands in for the app's ad service glue (an ad network SDK behind ads.AdHandler). Named in the config's
 * "controllers" as "PlaceholderAds"; its init makes the app's ad slots (metadata "ad") show a blank placeholder of
 * the requested AdViewSize instead of a network ad, reported through AdLoadListener as a loaded ad is.
 */
package com.ralnotor.troposphere.placeholderads;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.ralnotor.troposphere.ads.AdHandler;
import com.ralnotor.troposphere.ads.AdLoadListener;
import com.ralnotor.troposphere.ads.AdViewSize;
import com.ralnotor.troposphere.ads.AdViewWrapper;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController
public class PlaceholderAdsController extends Controller<View> implements AdHandler<AdViewWrapper<View>> {

	public PlaceholderAdsController(NavigationManager parent) {
		super(parent);
	}

	@Override
	protected void init() {
		manager.setAdHandler(this);
	}

	@Override
	public AdViewWrapper<View> getAdView(JSONObject json, AdLoadListener adLoadListener, int layoutWidthPx) {
		AdViewWrapper<View> wrapper = new AdViewWrapper<>(placeholder(json, layoutWidthPx));
		wrapper.setLayoutWidthPx(layoutWidthPx);
		wrapper.setParams(adLoadListener);
		return wrapper;
	}

	@Override
	public void startLoad(AdViewWrapper<View> wrapper) {
		AdLoadListener listener = (AdLoadListener) wrapper.getParams()[0];
		if (listener != null) listener.onAdLoadSuccess(wrapper.getAdView());
	}

	@Override
	public void refreshAd(AdViewWrapper<View> wrapper, JSONObject json, AdLoadListener adLoadListener) {
		wrapper.setParams(adLoadListener);
		wrapper.setAdView(placeholder(json, wrapper.getLayoutWidthPx()));
		startLoad(wrapper);
	}

	@Override
	public AdViewSize getBigAdSize() {
		return new AdViewSize(728, 90);
	}

	/** A blank view of the slot's size: metadata "size" (an AdViewSize, or width/height in dp), else a 320x50 banner. */
	private View placeholder(JSONObject json, int layoutWidthPx) {
		Object size = json == null ? null : json.get("size");
		AdViewSize adSize = size instanceof AdViewSize ? (AdViewSize) size : size instanceof JSONObject
				? new AdViewSize(((JSONObject) size).optInt("width", 320), ((JSONObject) size).optInt("height", 50))
				: new AdViewSize(320, 50);
		adSize.onMeasure(layoutWidthPx);
		View view = new View(this);
		view.setBackgroundColor(Color.LTGRAY);
		view.setLayoutParams(new ViewGroup.LayoutParams(Utils.dp2px(adSize.width), Utils.dp2px(adSize.height)));
		return view;
	}
}
