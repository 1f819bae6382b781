/*
 * Lays out regions in a grid parsed from JSON: parse fills the row heights and the column lists,
 * and it marks "*" sizes in mStars. onMeasure shares out the space among those sizes, and onLayout
 * places each region's view row by row. Regions register themselves by name through addTarget and
 * mapFriendlyNameToColumn; renderSubview, loadJavascript, saveState and setError look them up
 * there and skip names that have no entry. parse must run before the first measure, or the view
 * stays empty.
 */
package com.ralnotor.troposphere.tropo;

import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.views.tropo.TropoSize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * The tropo layout: "rows" [{height, columns: [region...]}] stacked top to bottom, the regions (TropoCol)
 * of a row side by side. Heights and widths are TropoSizes; "*" shares out the space the others leave.
 * 
 * Exposed to the regions' JavaScript as "locationSaver".
 */
public class TropoView extends ViewGroup {

	private final TropoController mController;
	private final ArrayList<TropoSize> mHeights = new ArrayList<TropoSize>();
	private final ArrayList<ArrayList<TropoCol>> mRows = new ArrayList<ArrayList<TropoCol>>();
	/**
	 * share finds the "*" sizes by checking membership in this set, so each one must be added when
	 * it is created.
	 */
	private final HashSet<TropoSize> mStars = new HashSet<TropoSize>();
	private final HashMap<String, TropoCol> mTargets = new HashMap<String, TropoCol>();
	private final HashMap<String, TropoCol> mFriendlyNames = new HashMap<String, TropoCol>();
	private SwipeRefreshLayout mSwipeRefreshLayout;

	public TropoView(TropoController controller) {
		super(controller);
		mController = controller;
	}

	public void parse(JSONObject resources) {
		JSONArray rows = resources.optJSONArray("rows");
		if (rows == null) {
			return;
		}
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			// A row with no "height" is a "*" row, sharing the space the fixed rows leave.
			String heightSpec = row.optString("height", "*");
			TropoSize height = new TropoSize(heightSpec);
			if (heightSpec.trim().equals("*")) {
				mStars.add(height);
			}
			ArrayList<TropoCol> cols = new ArrayList<TropoCol>();
			JSONArray columns = row.optJSONArray("columns");
			for (int j = 0; columns != null && j < columns.length(); j++) {
				JSONObject columnData = columns.getJSONObject(j);
				// Every column in a row is given that row's height object, so they all share one
				// measured height.
				TropoCol col = new TropoCol(this, height, columnData);
				if (columnData.optString("width", "*").trim().equals("*")) {
					mStars.add(col.getWidth());
				}
				cols.add(col);
			}
			mHeights.add(height);
			mRows.add(cols);
		}
		// no region asked for a resource: the content is all in the page
		if (mController.getAsyncStates() == null) {
			onDataDownloaded();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Rows share out the full height. Each row then shares the full width among its own
		// columns, independently of the other rows.
		share(mHeights, height);
		for (ArrayList<TropoCol> cols : mRows) {
			ArrayList<TropoSize> widths = new ArrayList<TropoSize>();
			for (TropoCol col : cols) {
				widths.add(col.getWidth());
			}
			share(widths, width);
			for (TropoCol col : cols) {
				col.measure();
			}
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Fixed sizes are first worked out against the total, and the remainder is then split equally
	 * among the "*" sizes. For example, a total of 1001 with fixed sizes coming to 200 and two
	 * stars gives each star 400, leaving 1px unused by integer division. If the fixed sizes exceed
	 * the total, each star gets 0.
	 */
	private void share(List<TropoSize> sizes, int total) {
		int used = 0;
		int stars = 0;
		for (TropoSize size : sizes) {
			if (mStars.contains(size)) {
				stars++;
			}
			else {
				used += size.calculateSize(total);
			}
		}
		for (TropoSize size : sizes) {
			if (mStars.contains(size)) {
				// This runs only when at least one star is found, so stars is never 0 here.
				size.calculateSize(Math.max(0, total - used) / stars);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Regions are placed from (0, 0) in this view's own coordinates, in the order parse read
		// them, so l and t play no part.
		int y = 0;
		for (int i = 0; i < mRows.size(); i++) {
			int x = 0;
			// This relies on onMeasure having already computed the sizes.
			int height = mHeights.get(i).getSize();
			for (TropoCol col : mRows.get(i)) {
				int width = col.getWidth().getSize();
				col.getView().layout(x, y, x + width, y + height);
				x += width;
			}
			y += height;
		}
	}

	public void render() {
		for (ArrayList<TropoCol> cols : mRows) {
			for (TropoCol col : cols) {
				col.render();
			}
		}
	}

	public void renderSubview(String name) {
		TropoCol col = mTargets.get(name);
		if (col != null) {
			col.render();
		}
	}

	public void onDataDownloaded() {
		for (ArrayList<TropoCol> cols : mRows) {
			for (TropoCol col : cols) {
				col.onDataDownloaded();
			}
		}
	}

	public void setError(String friendlyName, CacheResponse response) {
		TropoCol col = mFriendlyNames.get(friendlyName);
		if (col != null) {
			col.renderError(response);
		}
	}

	/**
	 * Writes each named region's scroll position into the jump state, as <name>.scroll_position.
	 */
	public void saveState() {
		// Other keys in each region's state object are kept. A missing object is created, so the
		// state of every named region gets saved.
		JSONObject jumpState = getJumpState();
		for (Map.Entry<String, TropoCol> target : mTargets.entrySet()) {
			JSONObject state = jumpState.optJSONObject(target.getKey());
			if (state == null) {
				state = new JSONObject();
				jumpState.put(target.getKey(), state);
			}
			state.put("scroll_position", target.getValue().getHtmlView().getScrollY());
		}
	}

	public void loadJavascript(String subview, String js) {
		TropoCol col = mTargets.get(subview);
		if (col != null) {
			// The script runs through a javascript: URL loaded in that region's HTML view.
			col.getHtmlView().loadUrl("javascript:" + js);
		}
	}

	public SwipeRefreshLayout getSwipeRefreshLayout() {
		return mSwipeRefreshLayout;
	}

	public void setSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
		mSwipeRefreshLayout = swipeRefreshLayout;
	}

	public void addTarget(String name, TropoCol col) {
		mTargets.put(name, col);
	}

	public TropoCol getJumpTarget(String name) {
		return mTargets.get(name);
	}

	public void mapFriendlyNameToColumn(String friendlyName, TropoCol col) {
		mFriendlyNames.put(friendlyName, col);
	}

	/**
	 * The jump state belongs to the controller, so saveState writes into the controller's own
	 * object.
	 */
	public JSONObject getJumpState() {
		return mController.getJumpState();
	}

	public TropoController getController() {
		return mController;
	}
}
