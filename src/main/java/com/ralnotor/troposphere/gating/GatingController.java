/*
 * Downloads a gaters configuration when the controller starts. Whenever page metadata arrives
 * outside modal mode, or a "gater.check" notification or "gater_check" action comes in, it walks a
 * list of gater names and navigates to the first gater's url or fail_url that applies. checkGater
 * returns 403 when it schedules such a redirect and 200 otherwise, and the action path reports
 * that status as a CacheResponse. The gaters JSON in mGaters is replaced by refreshGaters only
 * when a new download parses. The modal view renders an HTML template fetched from template_url
 * and sends back presses to history back.
 */
package com.ralnotor.troposphere.gating;

import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ConfigArray;
import com.ralnotor.troposphere.interfaces.ConfigString;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.ModalLayout;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Gating controller checks the gaters configuration against the page metadata
 * and redirects the user to the configured URL depending on whether the
 * gater criteria are met.
 */
@TroposphereController(mimeType = "application/x-gating-modal+json")
public class GatingController extends BaseController<ModalLayout> implements BackHandler {
	@ConfigString(path = "gaters_url") private String mGatersUrl;
	/**
	 * Fallback list of gater names, used only when the current metadata has no "gating" array of
	 * its own.
	 */
	@ConfigArray(path = "gating", isOptional = true) private JSONArray mGating;
	
	private JSONObject mGaters;
	private HtmlView htmlView;
	protected JSONObject metadata;

	public GatingController(NavigationManager context) {
		super(context);
	}

	@Override
	protected void init() {
		mGaters = getGaters();
		// Failing here lets getFailUrl use mGaters without a null check; refreshGaters also never
		// sets it to null.
		if (mGaters == null) throw new IllegalStateException("Unable to download gaters configuration");
	}

	protected JSONObject getGaters() {
		WebCache webcache = WebCache.getInstance();
		CacheResponse resp = webcache.get(mGatersUrl, true);
		return resp.getJSONResources();
	}
	
	@Override
	protected void createView() {
		view = inflate(R.layout.gating);
		htmlView = view.findViewById(R.id.html);
	}

	@Override
	public void handleMetadata(JSONObject meta, String location) {
		// In modal mode neither metadata is stored nor a check run, so later checks still see the
		// last non-modal page's metadata.
		if (manager.getLayoutManager().isModalMode()) return;
		metadata = meta;
		checkGater();
	}
	
	private String getFailUrl() {
		JSONArray gating = metadata == null ? null : metadata.optJSONArray("gating");
		if (gating == null) {
			gating = mGating;
			if (gating == null) {
				return null;
			}
		}
		
		// Criteria are evaluated against a context that wraps the page metadata under the key
		// "meta".
		JSONObject ctx = Utils.json("meta", metadata);
		// First gater with a usable URL wins: with ["a","b"], "a" missing from mGaters is skipped,
		// and if "b" fails with no fail_url the loop ends and null means no redirect.
		for (int i = 0; i < gating.size(); i++) {
			String name = gating.getString(i);
			JSONObject gater = mGaters.searchJSONObject(name);
			if (gater == null) continue;
			
			JSONObject criteria = gater.getJSONObject("criteria");
			if (Environment.env.criteriaMet(criteria, ctx)) {
				// Criteria are OK
				if (gater.opt("url") == null) continue;
				
				TropoLogger.e(TAG, "gating criteria met: %s", criteria);
				// The URL is resolved relative to the gaters configuration URL.
				return gater.getUrl("url", mGatersUrl);
			}

			// Criteria are not met
			if (gater.opt("fail_url") == null) continue;
			
			TropoLogger.e(TAG, "gating criteria failed: %s", criteria);
			return gater.getUrl("fail_url", mGatersUrl);
		}
		return null;
	}
	
	@Override
	protected void handleResources() {
		getActivity().setModalBackHandler(this);
		String templateUrl = mResources.optString("template_url");
		if (templateUrl != null) {
			// Calls the superclass directly, because this class's override would also destroy the
			// view.
			super.cancelDownloadingResources();
			addAsynchronousRequest(Utils.realUrl(templateUrl, baseUrl), "main", null);
			downloadAdditionalResources();
		}
	}
	
	@Override
	public void resourcesDownloaded() {
		String template = (String) getAsyncState("main").value;
		htmlView.loadDataWithBaseUrl(baseLocation, renderTemplate(template, null));
	}
	
	@NotificationMethod(messages="gater.check")
	public void onGaterCheck() {
		checkGater();
	}
	
	private int checkGater() {
		int status = 200;
		final String failUrl = getFailUrl();
		if (failUrl != null) {
			status = 403;
			// Navigate asynchronously
			post(new Runnable() {
				public void run() {
					manager.handleUrl(failUrl, true);
				}
			});
		}
		return status;
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Guards repeated cancels, since the view is already destroyed and cleared after the
		// first.
		if (view == null) return;
		
		destroyView(view);
		view = null;
		htmlView = null;
	}
	
	@Override
	public void backPressed() {
		manager.handleUrl("http://troposphere/history/back", true);
	}
	
	@NotificationMethod(messages={"app.launch_from_background", "background_update.success"})
	public void refreshGaters() {
		new CacheRequest(mGatersUrl, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse resp) {
				JSONObject config = resp.getJSONResources();
				if (config == null) return;
				
				mGaters = config;
			}
		}).execute();
	}
	
	@Override
	public void handleAction(String url, JSONObject meta, Object data, NavigationManager.ActionRequestListener requestListener) {
		// Any action other than "gater_check" reports NOT_FOUND to the listener.
		CacheResponse result = CacheResponse.NOT_FOUND;
		switch (url) {
		case "gater_check":
			int status = checkGater();
			result = new CacheResponse(status);
			break;
		}
		
		result.notifyListener(requestListener);
	}
}
