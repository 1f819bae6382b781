/*
 * Builds one column of the tropo layout from its JSON description. The core is an HtmlView,
 * optionally wrapped in a SwipeRefreshLayout and then in a loading-indicator frame, with an
 * optional ad and border. The outermost wrapper is added to the TropoView. A TropoData instance
 * fetches the column's content, and render pushes the resulting HTML into the HtmlView. Named
 * columns register with the TropoView as jump targets. A column with a "target" sends its link
 * navigation into that column and records the URL in the shared jump state for later restoration.
 */
package com.ralnotor.troposphere.tropo;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.AdContainer;
import com.ralnotor.troposphere.views.FrameLoadingIndicator;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.tropo.TropoSize;

import org.jsonmap.JSONObject;

/**
 * One region of the tropo layout.
 * 
 * Renders its content in an HtmlView.
 * 
 */
public final class TropoCol implements HtmlView.JumpTarget {

	private HtmlView htmlView;
	private final JSONObject mColumnData;
	private String mTarget;
	private TropoSize mHeight;
	private String mName;
	private TropoView mTropoView;
	/**
	 * Outermost view of this column; it is reassigned as each wrapper is applied and is what gets
	 * measured, bordered and added to the TropoView.
	 */
	private View mView;
	private TropoSize mWidth;
	private TropoData mTropoData;

	TropoCol(TropoView tropoView, TropoSize height, JSONObject columnData)
	{
		mTropoView   = tropoView;
		mColumnData  = columnData;
		mHeight      = height;
		mWidth = new TropoSize(columnData.optString("width", "*"));

		// TropoData must exist before parseData, because the indicator and pull-to-refresh checks
		// ask it whether any resources will be downloaded.
		mTropoData = new TropoData(this, columnData);
		parseData();
	}

	private void parseData() {
		// A missing type is treated as "webview"; any other value throws.
		String type = (String)mColumnData.get("type");
		if (type == null || type.equals("webview")) {
			// The order matters: the HtmlView must exist before the ad is attached,
			// pull-to-refresh wraps the HtmlView itself, the indicator then wraps whatever mView
			// is, and the border pads the outermost view.
			createHtmlView();

			getAdView();
			createPullToRefreshContainer();
			createActivityIndicator();
			addBorder();

			mTarget = mColumnData.optString("target", null);
			if (mTarget != null) {
				htmlView.setJumpTarget(this);
			}

			mName = mColumnData.optString("name", null);
			if (mName != null) {
				mTropoView.addTarget(mName, this);
			}

	        ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			mTropoView.addView(mView, layoutParams);
		}
		else {
			throw new IllegalArgumentException("Unable to create Tropo subview of type: " + type);
		}
	}

	private void createActivityIndicator() {
		if (isIndicatorAllowed()) {
			FrameLoadingIndicator indicatorContainer = new FrameLoadingIndicator(mTropoView.getContext());
			indicatorContainer.showIndicator();
			indicatorContainer.addView(mView, new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			htmlView.setIndicator(indicatorContainer);
			mView = indicatorContainer;
		}
	}

	private boolean isIndicatorAllowed() {
		// The indicator is on unless disabled, but only when the column has something to download.
		return mColumnData.optBoolean("activity_indicator", true)
				&& mTropoData.hasAdditionalResources();
	}

	private void createPullToRefreshContainer() {
		if (isPullToRefreshAllowed()) {
			SwipeRefreshLayout refreshLayout = new SwipeRefreshLayout(mTropoView.getContext());
			// The tag lets TropoController.onRefresh find the column to refresh from the layout.
			refreshLayout.setTag(this);
			mView = refreshLayout;
			refreshLayout.addView(htmlView, new ViewGroup.LayoutParams(
	                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			mTropoView.setSwipeRefreshLayout(refreshLayout);
		}
	}

	private boolean isPullToRefreshAllowed() {
		return mColumnData.optBoolean("pull_to_refresh")
				&& mTropoData.hasAdditionalResources();
	}

	private void getAdView() {
		JSONObject ad = mColumnData.optJSONObject("ad");
		if (ad == null) {
			return;
		}
		String position = (String)Utils.getFromMap("position", ad);
		
		TropoController controller = mTropoView.getController();
		// Controller-wide ad metadata is merged into this column's ad object before the container
		// is built.
		Utils.merge(ad, controller.getAdMetadata());
		htmlView.addAd(new AdContainer(controller, controller.manager.getAdHandler(), ad), position);
	}

	private void createHtmlView() {
		htmlView = new HtmlView(mTropoView.getController());
		mView = htmlView;
		htmlView.addJavascriptInterface(mTropoView, "locationSaver");
		htmlView.setScrollEnabled(mColumnData.optBoolean("scrollable", true));

		String name = (String)mColumnData.get("name");
		JSONObject jumpState = mTropoView.getJumpState();
		// Restores state saved in the view's jump state under nested keys for this column's name,
		// such as "main.last_url" and "main.scroll_position" for a column named "main".
		String url = jumpState.searchString(name + ".last_url");
		if (url != null) {
			mTropoData.setHistoryUrl(url);
		}
		
		int scrollPosition = jumpState.searchInt(name + ".scroll_position", 0);
		if (scrollPosition > 0) {
			htmlView.setScrollToRestore(scrollPosition);
		}
	}

	private void addBorder() {
		int borderWidth = mColumnData.optInt("border_width");
		// The width is in dp, and 0 or a missing value means no border. The padding equals the
		// stroke width so content sits inside the black stroke.
		if (borderWidth == 0) {
			return;
		}
		borderWidth = Utils.dp2px(borderWidth);
		
		GradientDrawable d = new GradientDrawable();
		d.setColor(Color.TRANSPARENT);
		d.setStroke(borderWidth, Color.BLACK);
		Utils.setBackground(mView, d);
		mView.setPadding(borderWidth, borderWidth, borderWidth, borderWidth);
	}

	public boolean jumpToUrl(final String url) {
		if (url.startsWith("http://troposphere")) {
			return false;
		}

		TropoCol jumpTarget = mTropoView.getJumpTarget(mTarget);
		// If the target name is not registered as a column, the redirect is declined.
		if (jumpTarget == null) {
			return false;
		}
		
		JSONObject jumpState = mTropoView.getJumpState();
		// The nested object is created if absent, so a later createHtmlView of the target finds
		// "<target>.last_url".
		JSONObject targetJumpState = jumpState.optJSONObject(mTarget);
		if (targetJumpState == null) {
			targetJumpState = new JSONObject();
			jumpState.put(mTarget, targetJumpState);
		}		

		targetJumpState.put("last_url", url);

		HtmlView htmlView = jumpTarget.getHtmlView();

		// Clears the target's view, repoints its URL key and refreshes without allowing a 304, so
		// the new URL is always fetched fully.
		htmlView.clearView();
		jumpTarget.setHistoryUrl(url);
		jumpTarget.refresh(false);
		return true;
	}

	private void setHistoryUrl(String url) {

		mTropoData.setHistoryUrl(url);
	}

	/**
	 * Render the Tropo Fragment (generate HTML and pass to a downstream view).
	 */
	void render() {
		String html = mTropoData.renderHtml();
		// Null means the column has neither literal HTML nor a template to render.
		if (html == null) {
			return;
		}
		
		String baseUrl = mTropoData.getBaseUrl();
		htmlView.loadDataWithBaseUrl(baseUrl, html);
	}
	
	void onDataDownloaded() {
		mTropoData.onDataDownloaded();
	}

	void renderError(CacheResponse response) {
		Controller controller = getController();
		String html = controller.getErrorString(response, false);
        // The error page is built by the controller and replaces whatever the HtmlView was
        // showing.
        htmlView.loadDataWithBaseUrl(controller.getErrorBaseUrl(), html);
	}

	/**
	 * Refresh the Tropo Fragment (requery the backend and re-render).
	 */
	public void refresh() {
		refresh(true);
	}

	public void refresh(boolean allow304) {
		mTropoData.refresh(allow304);
	}

	int measure() {
		// Both dimensions are forced to exact sizes. The return value is their product, so a 300
		// by 200 column returns 60000.
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mWidth.getSize(), View.MeasureSpec.EXACTLY);
		int heightMeasureSpec= View.MeasureSpec.makeMeasureSpec(mHeight.getSize(), View.MeasureSpec.EXACTLY);

		mView.measure(widthMeasureSpec, heightMeasureSpec);

		return mWidth.getSize() * mHeight.getSize();
	}

	public TropoController getController() {
		return mTropoView.getController();
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	public String getName() {
		return mName;
	}

	TropoView getTropoView() {
		return mTropoView;
	}

	public View getView() {
		return mView;
	}

	public TropoSize getWidth() {
		return mWidth;
	}
}
