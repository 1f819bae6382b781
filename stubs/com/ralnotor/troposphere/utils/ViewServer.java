package com.ralnotor.troposphere.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for ViewServer, the debug-build server that lets a desktop hierarchy viewer (Android's Hierarchy Viewer)
 * inspect the app's windows over a local socket. No such viewer is used here, so registering a window does nothing.
 */
public class ViewServer {
	private static final ViewServer server = new ViewServer();

	public static ViewServer get(Context context) {
		return server;
	}

	public void addWindow(Activity activity) {
	}
}
