package com.ralnotor.troposphere.interfaces;

import android.webkit.WebView;

/**
 * Notified when a web view is activated or deactivated.
 */
public interface WebViewStaticDelegate {
	/**
	 * The affected web view is passed in, so one delegate can serve several views.
	 */
	void webViewActivated(WebView webView);
	void webViewDeactivated(WebView webView);
}
