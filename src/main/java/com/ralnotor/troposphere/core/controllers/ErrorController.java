/*
 * Displays error pages in an HtmlView and registers itself as the navigation manager's error
 * handler at construction. init prefetches an HTML template into a static field shared by all
 * instances. Errors are always rendered on the UI thread. If the template is missing, it is
 * fetched first and the same response is shown again afterwards. Errors go either to the main view
 * or into the modal, and back presses from a modal error return to the current history entry.
 */
package com.ralnotor.troposphere.core.controllers;

import android.view.View;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.interfaces.ErrorHandler;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.utils.logging.TropoLogger;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

@TroposphereController
public class ErrorController extends BaseController<HtmlView> implements ErrorHandler, BackHandler {
	
	public ErrorController(NavigationManager parent) {
		super(parent);
		parent.setErrorHandler(this);
	}

	@Override
	public void init() throws Exception {
		basePath = "error_controller";
		requestErrorTemplate(null);
	}
	
	@Override
	protected void createView() {
		view = new HtmlView(this);
		view.setLayerType(View.LAYER_TYPE_NONE);
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		
		super.handleJump(response);
		
		// Any open modal is removed first because a jumped-to error replaces the main view.
		manager.getLayoutManager().removeModal();
		
		showError(response);
		
		return false;
	}

	@Override
	public void showError(String error) {
		showError(error, false);
	}
	
	public void showError(String error, boolean modal) {
		// The error text is loaded with the template URL as base, so the template's relative
		// resources resolve.
		view.loadDataWithBaseUrl(errorTemplateURL, error);
		if (modal) {
			manager.getLayoutManager().replaceModal(view);
		} else {
			manager.getLayoutManager().setMainView(view);
		}
	}

	@Override
	public void showError(final CacheResponse response) {
		showError(response, false);
	}
	
	@Override
	public void showError(final CacheResponse response, final boolean modal) {
		// Calls from other threads are posted to the activity handler, so view changes always
		// happen on the UI thread.
		if (Utils.isUiThread()) {
			showErrorInternal(response, modal);
		}
		else {
			TroposphereActivity.handler.post(() -> showErrorInternal(response, modal));
		}
	}
	
	private void showErrorInternal(CacheResponse response, boolean modal) {
		checkView();
		
		new Exception().printStackTrace();
		
		// In modal mode, back presses are routed to backPressed.
		if (manager.getLayoutManager().isModalMode()) {
			getActivity().setBackHandler(this);
		}
		
		if (errorTemplate == null) {
			requestErrorTemplate(response);
		} else {
			String error = null;
			
			// In debug builds, an "error_stacktrace" field in a JSON response body is shown as is.
			// Any parse failure or missing key falls through to the normal error string.
			if (Utils.isDebugEnabled()) {
				try {
					error = new JSONObject(response.getData()).getString("error_stacktrace");
					showError(error, modal);
					return;
				}
				catch (Exception ignored) {
					
				}
			}
			
			showError(getErrorString(response), modal);
		}
	}

	private void requestErrorTemplate(final CacheResponse errorResponse) {
		// The template is fetched only when not yet cached. init passes null, so it only caches,
		// while showErrorInternal passes the response so it is displayed once the template
		// arrives.
		if(errorTemplate == null) {
			WebCache.getInstance().get(errorTemplateURL, new WebCache.AsyncRequestAdapter() {
				@Override
				public void requestFinished(CacheResponse response) {
					ErrorController.errorTemplate = response.getStringValue();
					
					if(errorResponse != null) {
						ErrorController.this.showError(errorResponse);
					}
				}

				@Override
				public void requestFailed(CacheResponse response) {
					// A failed template fetch is reported as a configuration error with the HTTP
					// status code.
					TropoLogger.e(TAG, "Unable to fetch error template.");
					Config.showConfigError(new Exception("Unable to fetch error template ["+response.getStatusCode()+"]"));
				}
			});
		} 
		 
	}
	
	@Override
	public void backPressed() {
		// Reloads the current history entry through the navigation manager.
		manager.handleUrl("http://troposphere/history/current");
	}
}
