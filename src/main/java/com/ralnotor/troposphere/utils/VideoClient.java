package com.ralnotor.troposphere.utils;

import android.view.View;
import android.webkit.WebChromeClient;

import com.ralnotor.troposphere.TroposphereActivity;

/** Shows a web page's full-screen view (a playing video) over the app through the activity, and hides it. */
public class VideoClient extends WebChromeClient {
	private final TroposphereActivity activity;
	private View video;

	public VideoClient(TroposphereActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
		video = view;
		activity.showVideo(view, this, callback);
	}

	@Override
	public void onHideCustomView() {
		if (video != null) activity.hideVideo();
	}

	/** Forgets the shown view; called by the activity as it hides it, so the page's own hide request is not passed back. */
	public void clear() {
		video = null;
	}
}
