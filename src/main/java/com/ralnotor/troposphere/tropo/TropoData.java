/*
 * Fetches and renders the content of one tropo column. Content comes from literal "html",
 * "template" and "data" entries, or from "html_url", "template_url", "data_url" and "ref:" keys
 * inside "data". On first load the URLs are registered with the controller under per-instance
 * aliases, and values are later read from its async state. A refresh instead issues its own
 * CacheRequests, collects the responses and re-renders once every request has answered. renderHtml
 * prefers literal or fetched HTML over a rendered template.
 */
package com.ralnotor.troposphere.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;

import java.util.ArrayList;

import org.jsonmap.JSONObject;

class TropoData extends WebCache.AsyncRequestAdapter {

	private static final String DATA = "data";
	private static final String DATA_URL = "data_url";
	private static final String HTML = "html";
	private static final String HTML_URL = "html_url";
	private static final String REF_PREFIX = "ref:";
	private static final String TEMPLATE = "template";
	private static final String TEMPLATE_URL = "template_url";
	private static final String[] RESOURCE_TYPES= new String[]{TEMPLATE_URL, HTML_URL, DATA_URL};
	/**
	 * The static counter gives each instance a distinct id for its aliases; id 3 with "data_url"
	 * yields "3_data_url".
	 */
	private static int class_id = 0;

	private JSONObject mColumnData;
	private TropoController mController;
	private JSONObject mContext;
	private String mHtml;
	private ArrayList<CacheRequest> mRequests;
	private ArrayList<CacheResponse> mResponses;
	private String mTemplate;
	private TropoCol mCol;
	private int id;
	
	TropoData(TropoCol col, JSONObject data)
	{
		this.id = class_id++;
		this.mCol = col;
		mColumnData = data;
		mController = col.getController();

		getAdditionalResources();
	}

	private void getAdditionalResources() {
		for (String type : RESOURCE_TYPES) {
			getResource(type);
		}
		JSONObject refs = mColumnData.optJSONObject(DATA);
		if (refs == null) {
			return;
		}

		for (String key : refs.keySet()) {
			if (!key.startsWith(REF_PREFIX)) {
				continue;
			}
			// A key such as "ref:user" becomes the resource path "data.ref:user".
			getResource(DATA + "." + key);
		}
	}

	private void getResource(String type) {
		String url = mColumnData.getUrl(type, mController.getBaseUrl());
		if (url == null) {
			return;
		}
		String alias = friendlyName(type);
		// Mapping the alias to this column lets the controller route a failed request back to this
		// column.
		mCol.getTropoView().mapFriendlyNameToColumn(alias, mCol);
		mController.addAsynchronousRequest(url, alias);
	}

	boolean hasAdditionalResources() {
		for (String type : RESOURCE_TYPES) {
			if (hasUrl(type)) {
				return true;
			}
		}
		JSONObject refs = mColumnData.optJSONObject(DATA);
		if (refs == null) {
			return false;
		}

		// Returns true on the first "ref:" key found.
		for (String key : refs.keySet()) {
			if (!key.startsWith(REF_PREFIX)) {
				continue;
			}
			return true;
		}
		return false;
	}

	private boolean hasUrl(String type) {
		return mColumnData.getUrl(type, mController.getBaseUrl()) != null;
	}

	private String friendlyName(String type) {
		return Utils.format("%d_%s", id, type);
	}

	void onDataDownloaded() {
		if (mColumnData.has(HTML)) {
			mHtml = mColumnData.getString(HTML);
		}
		// The URL variants are checked after the literal ones, so fetched content wins when both
		// are present.
		if (mColumnData.has(HTML_URL)) {
			mHtml = (String) value(HTML_URL);
		}
		if (mColumnData.has(TEMPLATE)) {
			mTemplate = mColumnData.getString(TEMPLATE);
		}
		if (mColumnData.has(TEMPLATE_URL)) {
			mTemplate = (String) value(TEMPLATE_URL);
		}
		if (mColumnData.has(DATA_URL)) {
			mContext = (JSONObject) value(DATA_URL);
		}
		buildContext();
	}

	private void buildContext() {
		JSONObject refs = mColumnData.optJSONObject(DATA);
		if (refs == null) {
			return;
		}
		
		// The context starts as a copy of "data". Each "ref:" value fetched is added under the key
		// without its prefix, so "ref:user" also yields "user".
		mContext = new JSONObject(refs);

		for (String key : refs.keySet()) {
			if (!key.startsWith(REF_PREFIX)) {
				continue;
			}
			Object o = value(DATA + "." + key);
			mContext.put(key.substring(REF_PREFIX.length()), o);
		}
	}

	private Object value(String resource) {
		// Outside a refresh, values come from the controller's async state. During a refresh, a
		// value is found by matching a response to the resolved URL, giving null if none matches.
		if (mResponses == null) {
			Controller.AsyncState state = mController.getAsyncState(friendlyName(resource));
			return state != null ? state.value : null;
		}
		else {
			String url = mColumnData.getUrl(resource, mController.getBaseUrl());
			for (CacheResponse r : mResponses) {
				if (r.getURL().equals(url)) {
					return r.value;
				}
			}
		}
		return null;
	}

	String renderHtml() {
		if (mHtml != null) {
			return mHtml;
		}
		if (mTemplate == null) {
			return null;
		}
		if (mContext == null) {
			buildContext();
		}
		return mController.renderTemplate(mTemplate, mContext);
	}

	void setHistoryUrl(String url) {
		// Only the first key present is replaced, checked in the order data_url, html_url,
		// template_url.
		if (mColumnData.has(DATA_URL)) {
			mColumnData.put(DATA_URL, url);
		}
		else if (mColumnData.has(HTML_URL)) {
			mColumnData.put(HTML_URL, url);
		}
		else if (mColumnData.has(TEMPLATE_URL)) {
			mColumnData.put(TEMPLATE_URL, url);
		}
	}

	void refresh(boolean allow304)
	{
		// Any refresh still running is cancelled first. Both lists are created before requests are
		// built so requestFinished can count against them.
		clearRequests();
		mResponses = new ArrayList<CacheResponse>();
		mRequests  = new ArrayList<CacheRequest>();

		for (String type : RESOURCE_TYPES) {
			refreshResource(type, allow304);
		}
		
		JSONObject refs = mColumnData.optJSONObject(DATA);
		if (refs != null) {
			for (String key : refs.keySet()) {
				if (!key.startsWith(REF_PREFIX)) {
					continue;
				}
				refreshResource(DATA + "." + key, allow304);
			}
		}
		
		// Requests start only after all are queued, so mRequests.size() is the final total before
		// any response is counted.
		for (CacheRequest r : mRequests) {
			r.execute();
		}
	}

	private void refreshResource(String type, boolean allow304) {
		String url = mColumnData.getUrl(type, mController.getBaseUrl());
		if (url == null) {
			return;
		}
		
		CacheRequest request = new CacheRequest(url, this);

		if (allow304) {
			// When a 304 is allowed, a 30-second max-age header is also sent; refresh(false) skips
			// both and forces a full fetch.
			request.addRequestHeader("Cache-Control", "max-age=30");
			request.setAllow304(true);
		}

		mRequests.add(request);
	}
	
	public void requestFinished(CacheResponse response) {
		mResponses.add(response);
		// Completion comes when responses equal requests. The refresh succeeds if any response is
		// a 200, so one 200 and two 304s still reload the data.
		if (mResponses.size() == mRequests.size()) {
			boolean success = false;
			for (CacheResponse r : mResponses) {
				success |= r.getStatusCode() == 200;
			}
			if (success) {
				onDataDownloaded();
				renderHtml();
			}
			SwipeRefreshLayout refreshLayout = mCol.getTropoView().getSwipeRefreshLayout();
			if (refreshLayout != null)
				refreshLayout.setRefreshing(false);
			mCol.render();
			// Clearing must come after render, because value lookups during rendering still read
			// mResponses.
			clearRequests();
		}
	}
	
	public void requestFailed(CacheResponse response) {
		// A failure counts toward completion; the error page then replaces whatever render
		// produced.
		requestFinished(response);
		mCol.renderError(response);
	}

	private void clearRequests() {
		if (mRequests == null) {
			return;
		}
		
		for (CacheRequest r : mRequests) {
			r.cancel();
		}
		
		mRequests = null;
		mResponses = null;
	}

	String getBaseUrl() {
		String baseUrl = mCol.getController().getBaseLocation();
		if (!mColumnData.has(HTML_URL)) {
			return baseUrl;
		}
		
		// With html_url present, the base is that resolved URL, so relative links in the HTML
		// resolve against its location.
		baseUrl = mColumnData.getUrl(HTML_URL, baseUrl);
		return baseUrl;
	}
}
