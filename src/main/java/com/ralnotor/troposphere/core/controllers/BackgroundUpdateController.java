/*
 * Schedules a recurring background update check and sends the user to a fallback page when asked.
 * init starts a BackgroundUpdateThread with the configured "checking_interval" multiplied by 1000
 * (30 becomes 30000) and the "version_urls" address, passing this controller. The "begin" action
 * is forwarded to that thread, and a "background_update.cancel" notification stops it. handleJump
 * records the response URL so that jumpToPostFailUrl can skip a redirect to the page already
 * shown.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.BackgroundUpdateThread;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

@TroposphereController(preferences = "changesets")
public class BackgroundUpdateController extends BaseController {
	
	/**
	 * Null until init runs, which is why cancel and handleAction check it before use.
	 */
	private BackgroundUpdateThread timer;

	public BackgroundUpdateController(NavigationManager parent) {
		super(parent);
	}

	@Override
	public void init() throws Exception {
		timer = BackgroundUpdateThread.scheduleUpdate(Config.getInt(getAddress("checking_interval"))*1000,
				getAddress("version_urls"), null, this);
	}

	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		
		// Kept so jumpToPostFailUrl can compare its path with the post-fail URL.
		baseUrl = response.getURL();
		
		return false;
	}

	@SuppressWarnings("unused")
	@NotificationMethod(messages="background_update.cancel")
	public void cancel() {
		if (timer != null) {
			timer.cancelTask();
		}
	}

	@Override
	public void handleAction(String action, JSONObject options, Object selection, NavigationManager.ActionRequestListener listener) {
		if ("begin".equals(action)) {
			if (timer != null) {
				timer.onUpdateBegin();
			}
		}
	}
	
	public void jumpToPostFailUrl() {
		// Never navigates away while a modal is displayed.
		if (manager.getLayoutManager().isModalMode()) {
			return;
		}
		
		final String postFailUrl = Config.opt(getAddress("post_fail_url"), null);
		
		if (postFailUrl != null) {
			// Only paths are compared, so a post-fail URL whose path matches the current page
			// causes no jump.
			if (Utils.getPath(baseUrl).equals(Utils.getPath(postFailUrl))) {
				return;
			}
			
			// Navigation is posted to the activity handler so it runs on the UI thread whatever
			// thread calls this method.
			TroposphereActivity.handler.post(new Runnable() {
				@Override
				public void run() {
					manager.handleUrl(postFailUrl);
				}
			});
		}
	}
}
