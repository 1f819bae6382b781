package com.ralnotor.troposphere;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's activity: starts the app when created and turns links (launch and deep-link intents) into the URL to open.
 */
public class BaseActivity extends AppCompatActivity {
	/** The main layout, inflated by LayoutManager through inflateView(). */
	int layoutResId = R.layout.activity_main;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startApp();
	}

	public void startApp() {
	}

	/** Works out the URL that the intent (or the given link) asks for, then hands it to onStartUrlReady on the UI thread. */
	void processLink(final Intent intent, Uri uri, final Object source) {
		final String url = getJumpUrl(intent, uri);
		runOnUiThread(() -> onStartUrlReady(intent, url, source));
	}

	/** The jump_url of the intent's extras, else of the link's query; null if there is none. */
	String getJumpUrl(Intent intent, Uri uri) {
		if (intent.hasExtra("jump_url")) return intent.getStringExtra("jump_url");
		if (uri == null) uri = intent.getData();
		return uri == null || uri.isOpaque() ? null : uri.getQueryParameter("jump_url");
	}

	void onStartUrlReady(Intent intent, String url, Object source) {
	}
}
