package com.ralnotor.troposphere;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the app from its launcher activity in Robolectric, with the content server up, and drives it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ActivityController<TroposphereActivity> controller;
	protected TroposphereActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		for (int tries = 0; ; tries++) {
			try {
				ContentServer.start();
				return;
			} catch (java.net.BindException e) { // another run holds the port: wait for it
				if (tries > 300) throw e;
				Thread.sleep(1000);
			}
		}
	}

	@After
	public void finish() {
		// lets the config thread of a start finish before the activity goes, as a user would wait for the screen
		if (controller != null) waitFor(() -> nav() != null || com.ralnotor.troposphere.utils.Config.isError(), 60000);
		if (controller != null) controller.pause().stop().destroy();
		controller = null;
		com.ralnotor.troposphere.utils.Config.close(); // the config goes with the app's process

	}

	/** Launches the app (optionally on a deep link's jump_url) and waits until its first page is shown. */
	protected TroposphereActivity launch(String jumpUrl) {
		return launchFrom(launcherIntent(jumpUrl));
	}

	/** Launches the app from the given intent and waits until its first page is shown. */
	protected TroposphereActivity launchFrom(Intent intent) {
		startFrom(intent);
		waitFor(() -> nav() != null && !nav().isJumping() && (!webViews().isEmpty() || !nav().getHistory().isEmpty()), 60000);
		settle();
		return activity;
	}

	/** Creates, starts and resumes the launcher activity, as a tap on the app's icon (or a deep link) does. */
	protected TroposphereActivity start(String jumpUrl) {
		return startFrom(launcherIntent(jumpUrl));
	}

	/** The launcher's intent: a tap on the app's icon, or a deep link's jump_url if one is given. */
	private static Intent launcherIntent(String jumpUrl) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (jumpUrl != null) intent.setData(Uri.parse("troposphere://open?jump_url=" + Uri.encode(jumpUrl)));
		return intent;
	}

	/** Creates, starts and resumes the app's activity from the given intent. */
	protected TroposphereActivity startFrom(Intent intent) {
		if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
		// the device's free storage, which the extraction screen checks
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
		// the install time, which a device keeps for the package (the drawer footer counts from it until an update)
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(
				RuntimeEnvironment.getApplication().getPackageName()).lastUpdateTime = System.currentTimeMillis();
		controller = Robolectric.buildActivity(TroposphereActivity.class, intent).setup();
		return activity = controller.get();
	}

	protected NavigationManager nav() {
		try {
			Field f = TroposphereActivity.class.getDeclaredField("navigationManager");
			f.setAccessible(true);
			return (NavigationManager) f.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens a URL the way a link in a page does, and waits for the app to settle. */
	protected void open(String url) {
		nav().handleUrl(url);
		settle();
	}

	/** Runs the main looper while background threads (config, cache, network) work, until it stays idle. */
	protected void settle() {
		long quietSince = System.currentTimeMillis(), end = quietSince + 15000;
		while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 300) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) quietSince = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	protected void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting; screen: " + shownTexts()
					+ "; navigation: " + (nav() != null) + "; config error: " + com.ralnotor.troposphere.utils.Config.isError());
			shadowOf(Looper.getMainLooper()).idle();
			sleep(20);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** The WebViews on screen, in layout order. */
	protected List<WebView> webViews() {
		List<WebView> out = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), WebView.class, out);
		return out;
	}

	/** The HtmlView on top (the page shown last). */
	protected HtmlView page() {
		List<WebView> views = webViews();
		for (int i = views.size() - 1; i >= 0; i--) if (views.get(i).isShown() && views.get(i) instanceof HtmlView) return (HtmlView) views.get(i);
		throw new AssertionError("no page shown");
	}

	/** The JavaScript the app sent a page: the last it ran, then those queued until the page has rendered. */
	protected static List<String> sentJs(WebView page) {
		List<String> js = new ArrayList<>();
		js.add(shadowOf(page).getLastLoadedUrl());
		try {
			Field f = HtmlView.class.getDeclaredField("mJsCalls");
			f.setAccessible(true);
			List<?> queued = (List<?>) f.get(page);
			if (queued != null) for (Object call : queued) js.add((String) call);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return js;
	}

	protected static String lastJs(WebView page) {
		List<String> js = sentJs(page);
		return js.get(js.size() - 1);
	}

	/** The HTML the visible WebViews were last given (or the URL they loaded), joined. */
	protected String shownHtml() {
		StringBuilder sb = new StringBuilder();
		for (WebView w : webViews()) {
			if (!w.isShown()) continue;
			var data = shadowOf(w).getLastLoadDataWithBaseURL();
			sb.append(data != null ? data.data : shadowOf(w).getLastLoadedUrl()).append('\n');
		}
		return sb.toString();
	}

	/** Visible texts of TextViews on screen, joined by newlines. */
	protected String shownTexts() {
		List<TextView> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), TextView.class, views);
		StringBuilder sb = new StringBuilder();
		for (TextView t : views) if (t.isShown() && t.getText().length() > 0) sb.append(t.getText()).append('\n');
		return sb.toString();
	}

	protected static <T extends View> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), type, out);
		}
	}
}
