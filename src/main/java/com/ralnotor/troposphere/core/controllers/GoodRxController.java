/*
 * Appends the URL-encoded drug name as the name parameter to the configured prices address and
 * fetches it through the web cache asynchronously. Success and failure both forward the raw
 * response to the listener, so the caller reads the outcome from that response. Any other action
 * gets a not-found response at once.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import org.jsonmap.JSONObject;

/**
 * Answers action://goodrx/get_drug_prices {drug_name} with the reply of the price service (config prices_url) for
 * that drug: its JSON on success, the service's error reply (e.g. 404 for a drug without prices) otherwise.
 */
@TroposphereController
public class GoodRxController extends Controller<View> {

	public GoodRxController(NavigationManager parent) {
		super(parent);
	}

	@Override
	public void handleAction(String action, JSONObject options, Object selection, final NavigationManager.ActionRequestListener listener) {
		switch (action) {
		case "get_drug_prices":
			String url = Config.getURL(getAddress("prices_url")) + "?name=" + Utils.encode(options.getString("drug_name"));
			// The anonymous adapter captures the listener, which is why that parameter is final.
			new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
				@Override
				public void requestFinished(CacheResponse response) {
					Utils.notifyAsyncListener(listener, response);
				}

				@Override
				public void requestFailed(CacheResponse response) {
					Utils.notifyAsyncListener(listener, response);
				}
			}).execute();
			break;
		default:
			Utils.notifyAsyncListener(listener, CacheResponse.notFoundResponse(action));
		}
	}
}
