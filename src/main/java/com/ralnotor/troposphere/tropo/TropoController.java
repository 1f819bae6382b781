/*
 * Controller for "application/x-tropo+json" content. It builds a TropoView from the resources and
 * registers each column's URLs as asynchronous requests. Once all of them finish, successfully or
 * not, it renders the view. Pull-to-refresh re-queries only the column tagged on the swipe layout.
 * The controller also handles three kinds of action: "refresh_subviews", "invalidate_cache" and
 * "<subview>/call_js".
 */
package com.ralnotor.troposphere.tropo;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.core.controllers.PullToRefreshController;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;

import java.util.ArrayList;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Controller for the tropo layout.
 * 
 * 
 */
@TroposphereController(mimeType = "application/x-tropo+json")
public class TropoController extends PullToRefreshController<TropoView> implements SwipeRefreshLayout.OnRefreshListener
{
	public TropoController(NavigationManager nm)
	{
		super(nm);
		pathPrefix = "";
	}

	@Override
	protected void createView() {
		view = new TropoView(this);
		view.parse(mResources);
	}

	public JSONObject getAdMetadata() {
		return metadata == null ? null : metadata.optJSONObject("ad");
	}

	public void requestFailed(CacheResponse response)
	{
		// A failure still counts as finished, so rendering happens when the last request fails
		// too. The alias list is looked up before the response's URL is replaced with the base
		// URL.
		finishedTasksCount++;

		ArrayList<String> friendlyNames = urlToFriendlyNames.get(response.getURL());
		response.setUrl(baseUrl);

		if (friendlyNames != null)
		for (String aliasName : friendlyNames)
			view.setError(aliasName, response);

		if (finishedTasksCount == totalTasksCount)
			resourcesDownloaded();
	}

	@Override
	protected void handleResources() {
		refreshResources();
	}

	public void refreshResources() {
		// With asyncStates set, rendering waits for resourcesDownloaded; otherwise the view
		// renders at once.
		if (asyncStates != null) {
			downloadAdditionalResources();
		}
		else {
			view.render();
		}
	}

	@Override
	protected boolean isViewCacheEnabled() {
		return mResources.optBoolean("enable_view_caching");
	}

	@Override
	protected void destroyCachedView(TropoView view) {
		destroyView(view);
	}

	@Override
	protected void resourcesDownloaded()
	{
		super.resourcesDownloaded();

		// The refresh listener is attached after the downloads, using the layout the column
		// registered on the view.
		if (view.getSwipeRefreshLayout() != null) {
			embededPullToRefreshView(view.getSwipeRefreshLayout());
			view.getSwipeRefreshLayout().setOnRefreshListener(this);
		}
		view.onDataDownloaded();
		view.render();
	}
	
	@Override
	public void onRefresh() {
		refreshStartTime = System.currentTimeMillis();
		view.getSwipeRefreshLayout().setRefreshing(true);
		if (Utils.isInternetAvailable())
		{
			refreshing = true;
			// The tag was set by TropoCol when it created the layout.
			TropoCol tropoCol = (TropoCol)view.getSwipeRefreshLayout().getTag();
			tropoCol.refresh();
		}
		else
			new NoInternetTask().execute(view.getSwipeRefreshLayout());
	}
	
	@Override
	public synchronized void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		if (view != null) {
			// State is saved before teardown. The cached view is kept for reuse, while any other
			// view is destroyed and its resources dropped.
			view.saveState();

			if (view != cachedView) {
				destroyView(view);
				mResources = null;
			}
			view = null;
		}
	}

	@Override
	public void handleAction(final String action, JSONObject params, Object notification, final NavigationManager.ActionRequestListener asyncListener)
	{
		switch (action)
		{
		case "refresh_subviews":
		{
			if (view == null) 
				return;
			final JSONArray subviewNames = params.optJSONArray("names");
			post(new Runnable() {
				@Override
				public void run() {
					// view is checked again on the posted runnable, because
					// cancelDownloadingResources may have cleared it in the meantime.
					if (view == null)
						return;
					// Missing or empty names re-render the whole view; otherwise each named
					// subview renders, and the listener gets OK afterwards.
					if (subviewNames == null || subviewNames.isEmpty()) { 
						view.render();
					}
					else {
						for (Object name : subviewNames) {
							view.renderSubview((String)name);
						}
					}
					Utils.notifyAsyncListener(asyncListener, CacheResponse.OK);
				}
			});
			break;
		}
		case "invalidate_cache":
			invalidateViewCaches();
			break;
		}

		// This check runs for every action after the switch; "main/call_js" runs js in the subview
		// "main", the text before the first '/'.
		if (action.endsWith("/call_js")) {
			if (view == null) 
				return;
			final String subviewName = action.substring(0, action.indexOf('/'));
			final String js = params.optString("js");
			post(new Runnable() {
				@Override
				public void run() {
					if (view == null)
						return;
					view.loadJavascript(subviewName, js);
				}
			});
		}
	}
}
