/*
 * Provides a base for controllers with pull-to-refresh. onRefresh clears the resource mappings,
 * re-queues the main URL, and either calls the subclass's refreshResources or, when offline and
 * offline use is not allowed, shows a no-internet HUD message after a delay. While refreshing,
 * createRequest adds conditional headers taken from the ETag and Last-Modified values that
 * resourceDownloaded recorded per URL. A successful handleJump ends the refreshing state, and
 * completeRefresh keeps the spinner visible for at least minRefreshTime milliseconds.
 */
package com.ralnotor.troposphere.core.controllers;

import android.os.AsyncTask;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;

import java.util.HashMap;

public abstract class PullToRefreshController <T extends View> extends BaseController <T> {
	protected long refreshStartTime;	
	protected int minRefreshTime;
	protected String mainUrl;
	/**
	 * Keyed by response URL and filled on every download; null header values are stored and then
	 * skipped by createRequest.
	 */
	protected final HashMap <String, String> urlToEtag = new HashMap<>();
	protected final HashMap <String, String> urlToLastModifiedDate = new HashMap<>();
	protected String pathPrefix = "subviews.";
	protected String noInternetText;
	protected boolean refreshing;
	
	public PullToRefreshController(NavigationManager manager) {
		super(manager);
	}
	
	public synchronized void onRefresh(SwipeRefreshLayout view) {
		onRefresh(view, false);
	}
	
	public synchronized void onRefresh(SwipeRefreshLayout view, boolean allowOffline) {
		refreshStartTime = System.currentTimeMillis();
		view.setRefreshing(true);
		
		// Dropping the name mappings and states makes the following requests start from empty.
		urlToFriendlyNames = null;
		asyncStates = null;
		
		if (mainUrl != null) {
			// mainUrl comes from onUseCachedView, so a cached page still refreshes its own URL.
			addAsynchronousRequest(mainUrl, "main", null);
		}
		
		if (!Utils.isInternetAvailable() && !allowOffline) {
			new NoInternetTask().execute(view);
		}
		else {
			this.refreshing = true;
			
			refreshResources();
		}
	}
	
	public class NoInternetTask extends AsyncTask<SwipeRefreshLayout, Void, SwipeRefreshLayout> {
		
		@Override
		protected SwipeRefreshLayout doInBackground(SwipeRefreshLayout... params) {
			
			try {
				// The five-second delay keeps the spinner visible before the no-internet message
				// appears.
				Thread.sleep(5000);
			} catch (InterruptedException ignored) {}
			
			return params[0];
		}
		
		@Override
		protected void onPostExecute(SwipeRefreshLayout result) {
			result.setRefreshing(false);

			manager.getLayoutManager().showHudMessage(null, noInternetText);
		}
	}
	
	public abstract void refreshResources();
		
	@Override
	protected void onUseCachedView() {
		this.mainUrl = baseUrl;
	}
	
	public void completeRefresh(final SwipeRefreshLayout view) {
		long currentTime = System.currentTimeMillis();
		// With minRefreshTime 1000 and 300 ms elapsed, the spinner is hidden 700 ms later.
		long diff = currentTime - refreshStartTime;
		
		if (diff < minRefreshTime){
			TroposphereActivity.handler.postDelayed(new Runnable() {
				public void run() {
					view.setRefreshing(false);
		        }
		    }, minRefreshTime - diff);
		} else {
			view.setRefreshing(false);
		}
	}	
	
	public void embededPullToRefreshView(SwipeRefreshLayout view){
		final String hexColor = Config.opt(getAddress("android_ring_color"), null);
		if (hexColor != null) {
			view.setColorSchemeColors(Utils.string2color(hexColor));
		}
	}
	
	@Override
	protected synchronized void resourceDownloaded(CacheResponse response) {
		urlToEtag.put(response.getURL(), response.getHeader("etag"));
		urlToLastModifiedDate.put(response.getURL(), response.getHeader("last-modified"));
		
		super.resourceDownloaded(response);
	}
	
	@Override
	protected CacheRequest createRequest(String url, HashMap<String, Object> options) {
		CacheRequest request = super.createRequest(url, options);
		
		// Conditional headers are only sent during a refresh, and 304 responses are accepted only
		// then.
		if (refreshing) {
			String etag = urlToEtag.get(url);
			if (etag != null) {
				request.addRequestHeader("If-None-Match", etag);
			}
			String lastModified = urlToLastModifiedDate.get(url);
			if (lastModified != null) {
				request.addRequestHeader("If-Modified-Since", lastModified);
			}
			
			request.addRequestHeader("Cache-Control", "max-age=30");
			request.setAllow304(true);			
		}
		
		return request;
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		// refreshing is reset only when the superclass handled the jump.
		if (super.handleJump(response)) {
			refreshing = false;
			return true;
		}
		return false;
	}
}
