package com.ralnotor.troposphere.gating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GatingTest extends AppTestBase {
	/**
	 * Pages under gating/ on the local content server; some are gated and some act as gaters.
	 */
	private static final String GATING = ContentServer.BASE_URL + "gating/";

	/** Env is static: take back what the pages persisted, so other tests start unlocked and not members. */
	@After
	public void unpersist() {
		// Env is null when a test failed before any launch, and then nothing was persisted.
		if (Environment.env == null) return;
		Environment.env.persist("member", false);
		Environment.env.persist("app_lock", false);
	}

	@Test
	public void gatedPagesGoToTheUrlOfTheirGaterByItsCriteria() {
		launch(null);
		open(GATING + "online.html");
		waitFor(() -> shownHtml().contains("<h1>About</h1>"), 10000);
		open(GATING + "members.html");
		// A non-member opening members.html gets modal mode, which means it was sent to a gater
		// rather than shown.
		assertTrue(nav().getLayoutManager().isModalMode());
		waitFor(() -> view("Members only") != null, 10000);
	}

	@Test
	public void gaterCheckAnswersByTheCriteria() {
		launch(null);
		open(GATING + "members.html");
		waitFor(() -> view("Members only") != null, 10000);
		// The check reads 403 while the criteria are unmet, and 200 once the gater's link has made
		// the user a member.
		assertEquals(403, gaterCheck());
		click(view("Members only"), "Become a member");
		assertEquals(200, gaterCheck());
	}

	@Test
	public void gaterCheckAtLaunchBeforeAnyPageAnswers() throws Exception {
		start(null);
		NotificationCenter.addObserver(this, "app.launch", "onLaunch"); // after the start cleared the observers
		// A nonzero launchCheck[0] means the check answered. The test also waits for the first
		// page so that settle() runs with the app fully up.
		waitFor(() -> launchCheck[0] != 0 && !nav().isJumping() && !webViews().isEmpty(), 60000);
		settle();
		assertEquals(200, launchCheck[0]);
	}

	/**
	 * A one-slot array, so that onLaunch's callback can write the status; 0 marks "no answer yet".
	 */
	private final int[] launchCheck = {0};

	/** Asks for a gater check as the app launches, before its first page (and its metadata) is there. */
	public void onLaunch(NotificationCenter.AppMessage message) {
		sendGaterCheck(launchCheck);
	}

	@Test
	public void appGaterShowsAtLaunchWhenItsCriteriaAreMetOnTopOfModalsUntilDismissed() {
		launch(null);
		assertNull(view("App locked"));
		open(GATING + "index.html");
		click((HtmlView) webViews().get(0), "Lock the app at its next start");
		// The lock the page persisted only acts at the next start, so the activity is destroyed
		// and launched again.
		controller.pause().stop().destroy();
		launch(null);
		waitFor(() -> view("App locked") != null, 10000);
		Dialog gater = ShadowDialog.getLatestDialog();
		assertTrue(html(gater).contains("<h1>App locked</h1>"));

		open(GATING + "join.gating");
		assertTrue(nav().getLayoutManager().getModalDialog().isShowing());
		// The modal's dialog does not become the latest shown dialog, so the gater stays above it.
		assertSame(gater, ShadowDialog.getLatestDialog());
		assertTrue(gater.isShowing());

		click(view("App locked"), "Unlock");
		assertFalse(gater.isShowing());
	}

	@Test
	public void returningTwiceWhileTheAppGaterLoadsShowsOneGater() {
		launch(null);
		open(GATING + "index.html");
		click((HtmlView) webViews().get(0), "Lock the app at its next start");
		// Two trips through the background before the gater has loaded; each return could show a
		// gater of its own.
		controller.pause().stop().start().resume();
		controller.pause().stop().start().resume();
		waitFor(() -> view("App locked") != null, 10000);
		settle();
		click(view("App locked"), "Unlock");
		// A second gater would still be showing after the one Unlock.
		for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d.isShowing());
	}

	private int gaterCheck() {
		int[] status = {0};
		sendGaterCheck(status);
		// Status 0 is the "not answered" mark, so waitFor ends on any real status.
		waitFor(() -> status[0] != 0, 5000);
		settle();
		return status[0];
	}

	/** Requests action://gating/gater_check as a page does; its status goes to status[0]. */
	private static void sendGaterCheck(int[] status) {
		new CacheRequest("action://gating/gater_check", new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				status[0] = response.getStatusCode();
			}

			// A refusal such as 403 arrives here, so it is recorded the same way as a success.
			@Override
			public void requestFailed(CacheResponse response) {
				status[0] = response.getStatusCode();
			}
		}).execute();
	}

	/** Follows the page's link with that text, as a tap on it does. */
	private void click(HtmlView view, String text) {
		// The text goes into the pattern unquoted, so it must hold no regex metacharacters. The
		// first matching link is the one followed.
		Matcher m = Pattern.compile("href=\"([^\"]+)\">" + text + "<").matcher(html(view));
		assertTrue(m.find());
		view.handleUrl(m.group(1));
		settle();
	}

	/** The HtmlView in a shown dialog whose page has that heading. */
	private HtmlView view(String heading) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// getShownDialogs also lists dialogs that were shown and later dismissed.
			if (!d.isShowing()) continue;
			List<WebView> views = new ArrayList<>();
			collect(d.getWindow().getDecorView(), WebView.class, views);
			// Assumes every WebView in a dialog is an HtmlView; a plain WebView would fail this
			// cast.
			for (WebView w : views) if (html(w).contains("<h1>" + heading + "</h1>")) return (HtmlView) w;
		}
		return null;
	}

	/** The HTML shown in the dialog's WebViews. */
	private static String html(Dialog dialog) {
		StringBuilder sb = new StringBuilder();
		List<WebView> views = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), WebView.class, views);
		for (WebView w : views) sb.append(html(w));
		return sb.toString();
	}

	private static String html(WebView view) {
		var data = shadowOf(view).getLastLoadDataWithBaseURL();
		// Empty when the view never got content through loadDataWithBaseURL.
		return data == null ? "" : data.data;
	}
}
