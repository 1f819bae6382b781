/*
 * Shows HTML responses in an HtmlView and keeps the scroll position in jumpState across jumps.
 * handleJump accepts only non-error responses with an HTML text content type whose body contains
 * an html tag. createView restores "html.scroll" from jumpState. Cancelling writes the current
 * scroll into that state object before destroying the view and dropping the reference.
 */
package com.ralnotor.troposphere.html;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.BaseController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.TroposphereController;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;

@TroposphereController
public class HtmlController extends BaseController<FrameLoadingIndicator> {
	private HtmlView htmlView;
	
	public HtmlController(NavigationManager context) {
		super(context);
	}

	@Override
	protected void createView() {
		view = inflate(R.layout.simple_html);
		htmlView = view.findViewById(R.id.html);
		Integer scrollTo = (Integer) Utils.getFromMap("html.scroll", jumpState);
		if (scrollTo != null) htmlView.setScrollToRestore(scrollTo);
	}
	
	@Override
	public boolean handleJump(CacheResponse response) {
		super.handleJump(response);
		if (isErrorResponse(response)) return false;
		String contentType = response.getContentType().toLowerCase();
		// For example, "text/html; charset=utf-8" matches, while "application/xhtml+xml" does not,
		// because it does not start with "text/".
		if (contentType.matches("text/.*?html.*")) {
			String html = response.getStringValue();
			if (html.contains("<html") || html.contains("<HTML")) { // Quick check for an HTML document
				jumpState = response.state;
				checkView();
				htmlView.loadDataWithBaseUrl(response.getLocation(), html);
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void cancelDownloadingResources() {
		super.cancelDownloadingResources();
		// Must run before the view and htmlView are cleared, since saving reads the scroll from
		// htmlView.
		saveScrollPosition();
		destroyView(view);
		view = null;
		htmlView = null;
		jumpState = null;
	}
	
	private void saveScrollPosition() {
		if (jumpState != null && htmlView != null) {
			// Stores the value under "html" then "scroll", the same path createView reads back.
			JSONObject htmlState = (JSONObject) jumpState.get("html");
			if (htmlState == null) {
				htmlState = new JSONObject();
				jumpState.put("html", htmlState);
			}
			htmlState.put("scroll", htmlView.getScrollY());
		}
	}
}
