/*
 * Loading-indicator frame that holds two HtmlViews, the main content (id html) and a navigation
 * bar (id navbar). It finds them after inflation, exposes both, and lets the bar's height be set
 * from a dimension string.
 */
package com.ralnotor.troposphere.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.Utils;

public class BasicHtmlLayout extends FrameLoadingIndicator {
	public BasicHtmlLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public BasicHtmlLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BasicHtmlLayout(Context context) {
		super(context);
	}

	/**
	 * Both views stay null until onFinishInflate, so the getters and setNavbarHeight need a fully
	 * inflated layout.
	 */
	private HtmlView htmlView;
	private HtmlView navbarView;

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		htmlView = findViewById(R.id.html);
		navbarView = findViewById(R.id.navbar);
	}

	public void setNavbarHeight(String height) {
		// Converts the dimension string to pixels with Utils.dpxString2px, then resets the layout
		// params so the new height takes effect.
		int height_px = Utils.dpxString2px(height);
		ViewGroup.LayoutParams params = navbarView.getLayoutParams();
		params.height = height_px;
		navbarView.setLayoutParams(params);
	}

	public HtmlView getHtmlView() {
		return htmlView;
	}

	public HtmlView getNavbarView() {
		return navbarView;
	}
	
}
