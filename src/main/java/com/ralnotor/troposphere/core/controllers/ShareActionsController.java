/*
 * One private method serves both the share action and the app.share notification. It builds a
 * plain-text ACTION_SEND intent carrying the url as text and the title as subject, then starts it
 * inside a chooser titled by the same title. The action answers OK once the chooser is started,
 * not when the user finishes sharing. Other actions get a not-found response.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Intent;
import android.view.View;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Opens the Android share sheet for a URL: action://shareactions/share {url, title} and the app.share notification.
 */
@TroposphereController
public class ShareActionsController extends BaseController<View> {

	public ShareActionsController(NavigationManager parent) {
		super(parent);
	}

	@Override
	public void handleAction(String action, JSONObject options, Object selection, NavigationManager.ActionRequestListener listener) {
		switch (action) {
		case "share":
			share(options.optString("url", null), options.optString("title", null));
			Utils.notifyAsyncListener(listener, CacheResponse.OK);
			break;
		default:
			Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
		}
	}

	@NotificationMethod("app.share")
	public void onShare(NotificationCenter.AppMessage message) {
		// Notifications carry no listener, so nothing is answered on this path.
		share(message.extra.optString("url", null), message.extra.optString("title", null));
	}

	private void share(String url, String title) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// Without a title the subject is left out and createChooser gets a null title, which shows
		// the platform's default heading.
		if (title != null) {
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
		}
		startActivity(Intent.createChooser(intent, title));
	}
}
