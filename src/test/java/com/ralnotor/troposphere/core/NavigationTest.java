package com.ralnotor.troposphere.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class NavigationTest extends AppTestBase {
	private static final String PAGES = "http://127.0.0.1:8731/pages/";

	/** Calls the page's JS bridge Tropo as the page's script does, and returns the JS the app sent back to it. */
	private String bridge(HtmlView view, Runnable call) {
		call.run();
		settle();
		return String.join("\n", sentJs(view));
	}

	/**
	 * Each call takes one intent off the recorded queue, so calls must follow the order the
	 * activities were started in.
	 */
	private Intent nextActivity() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void linksJumpWithTransitionsAndBackReturns() {
		launch(null);
		open(PAGES + "nav_a.html");
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
		open(PAGES + "nav_b.html");
		assertTrue(shownHtml(), shownHtml().contains("<h1>Next page</h1>"));
		// The forward transition chosen for the push is stored in the current entry's jump state.
		assertEquals("push", nav().getHistory().getJumpState(History.CURRENT_URL).search("transition.forward.animation"));
		activity.onBackPressed();
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
		// From nav_a this goes back once more, to the start page.
		open("http://troposphere/history/back"); // Up, as a page's Back link does
		assertTrue(shownHtml(), shownHtml().contains("Welcome to Troposphere"));
	}

	@Test
	public void aModalPageOpensAndIsDismissed() {
		launch(PAGES + "nav_a.html");
		open(PAGES + "tropo/dialog.modaltropo");
		assertTrue(nav().getLayoutManager().isModalMode());
		open("action://layoutmanager/cancel_modal");
		assertFalse(nav().getLayoutManager().isModalMode());
		open(PAGES + "tropo/dialog.modaltropo");
		assertTrue(nav().getLayoutManager().isModalMode());
		activity.onBackPressed(); // modal back
		settle();
		assertFalse(nav().getLayoutManager().isModalMode());
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
	}

	@Test
	public void aModalThatComesInAsAnActivityOpensAndIsDismissed() {
		launch(PAGES + "nav_a.html");
		// This edits the live config before the modal opens. The activity_out animation makes the
		// modal come in as its own content, which holds a WebView.
		Config.getAsMap().searchJSONObject("transitions[0].transition").put("modal", new JSONObject("animation", "activity_out"));
		open(PAGES + "tropo/dialog.modaltropo");
		List<WebView> modal = new ArrayList<>();
		collect(nav().getLayoutManager().modalContent, WebView.class, modal);
		assertEquals(1, modal.size());
		assertTrue(shadowOf(modal.get(0)).getLastLoadDataWithBaseURL().data.contains("<h1>Dialog</h1>"));
		open("action://layoutmanager/cancel_modal");
		assertFalse(nav().getLayoutManager().isModalMode());
	}

	@Test
	public void aPushTowardTheBottomMovesTheOldPageDownAsTheNewOneComesIn() {
		launch(PAGES + "nav_a.html");
		// Index 2 must stay the transition entry that applies to nav_b.html, or this edit has no
		// effect on the push below.
		Config.getAsMap().searchJSONObject("transitions[2].transition.forward").put("direction", "bottom");
		View old = nav().getLayoutManager().content;
		nav().handleUrl(PAGES + "nav_b.html");
		// The translation is read before settle, because settling runs the animation to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150)); // half way
		assertTrue("the old page moved by " + old.getTranslationY(), old.getTranslationY() > 0);
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Next page</h1>"));
	}

	@Test
	public void recentlyViewedPagesAreListedAndRemoved() {
		launch(PAGES + "nav_a.html");
		open(PAGES + "nav_b.html");
		String js = bridge(page(), () -> page().tropoRequest("action://history/get_recently_viewed", "gotRecent"));
		assertTrue(js, js.contains("gotRecent(200"));
		// Takes the third argument, a single-quoted Base64 string after the status and a JSON
		// object, and decodes it with flags 0.
		String list = new String(android.util.Base64.decode(js.replaceAll("(?s).*gotRecent\\(200, \\{.*?\\}, '([^']*)'.*", "$1"), 0));
		assertTrue(list, list.contains("Next page") && list.contains("Navigation"));
		// The remove request names no single page, and the assertion below expects the whole list
		// to be emptied.
		bridge(page(), () -> page().tropoRequest("action://history/remove_recently_viewed", "gotRecent"));
		assertTrue(nav().getHistory().getRecentlyViewed(null).isEmpty());
	}

	@Test
	public void aPageThatFailsShowsTheErrorPageAndBackReloadsIt() {
		launch(PAGES + "nav_a.html");
		open(PAGES + "nav_missing.html");
		assertTrue(shownHtml(), shownHtml().contains("Page not found"));
		open(PAGES + "nav_b.html");
		// The failed URL stays in history, so Back lands on the error page again rather than
		// skipping it.
		activity.onBackPressed();
		settle();
		assertTrue(shownHtml(), shownHtml().contains("Page not found"));
	}

	@Test
	public void externalUrlsLeaveTheAppThroughTheUrlFilter() {
		launch(PAGES + "nav_a.html");
		open("https://www.example.com/");
		Intent browser = nextActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://www.example.com/"), browser.getData());

		open(PAGES + "nav_doc.pdf");
		// The PDF is fetched before the viewer is started. peek leaves the intent queued for
		// nextActivity below.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null, 10000);
		Uri pdf = nextActivity().getData();
		// The downloaded file is handed to the viewer through the app's FileProvider, not by its
		// web URL.
		assertEquals("content://com.ralnotor.troposphere.fileprovider/files/documents/file.pdf", pdf.toString());

		open("intent://push_notifications_settings");
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, nextActivity().getAction());
		// None of the external opens above changed the page on screen.
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
	}

	@Test
	public void deepLinksOpenTheirPageOnStartAndOnANewIntent() {
		// a link tapped in a browser or a mail: the package manager resolves it to the app's activity
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("troposphere://open?jump_url=" + Uri.encode(PAGES + "nav_b.html")))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// The manifest must route the browsable link to exactly one activity, the app's own. The
		// launch below then names that activity explicitly.
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(link, 0);
		assertEquals(1, found.size());
		assertEquals(TroposphereActivity.class.getName(), found.get(0).activityInfo.name);
		launchFrom(link.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name));
		assertTrue(shownHtml(), shownHtml().contains("<h1>Next page</h1>"));
		// A running activity takes jump_url from a new intent. The notification extras ride along
		// and must not stop the jump.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("jump_url", PAGES + "nav_a.html")
				.putExtra("notification_message", "Hello").putExtra("message_id", "7"));
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
		// deeplinkurl is a second extra name that also jumps.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("deeplinkurl", PAGES + "nav_b.html"));
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Next page</h1>"));
	}

	@Test
	public void theJavaScriptBridgeAndItsSpecialUrlsWork() {
		launch(PAGES + "nav_a.html");
		HtmlView page = page();
		page.registerAppMessage("nav.ping", "onPing", false);
		// The params value is an encoded empty JSON object.
		String js = bridge(page, () -> page.handleUrl("http://troposphere/track_message?message=nav.ping&params=%7B%7D"));
		assertTrue(js, js.contains("onPing('nav.ping'"));

		page.messageBox("Navigation", "Are you sure?", "No", "Yes", "confirmed");
		settle();
		AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure?", shadowOf(box).getMessage().toString());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		// The empty call only reads the JS sent so far. The confirmation went out when the click
		// was settled above.
		assertTrue(bridge(page, () -> {}).contains("confirmed(true)"));

		bridge(page, () -> page.handleUrl("http://troposphere/share?url=" + Uri.encode(PAGES + "nav_a.html") + "&title=Navigation"));
		// Sharing starts a chooser. The share intent itself is the chooser's EXTRA_INTENT.
		Intent share = nextActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(PAGES + "nav_a.html", share.getStringExtra(Intent.EXTRA_TEXT));

		// The json value decodes to {"nav_seen":true}, which must end up under persist in the
		// environment.
		bridge(page, () -> page.handleUrl("http://troposphere/persist?json=%7B%22nav_seen%22%3Atrue%7D"));
		assertEquals(Boolean.TRUE, Environment.env.search("persist.nav_seen"));

		bridge(page, () -> page.handleUrl(PAGES + "nav_a.html#ShowDatePicker?field_id=day"));
		assertNotNull(ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.DatePickerDialog);

		bridge(page, () -> page.handleUrl(PAGES + "nav_b.html"));
		assertTrue(shownHtml(), shownHtml().contains("<h1>Next page</h1>"));
	}

	@Test
	public void aMessageBoxAskedOnTheBridgeThreadShows() throws Exception {
		launch(PAGES + "nav_a.html");
		HtmlView page = page();
		// This is called off the main thread, so the box must be posted to the main looper. join
		// and then settle let that posted work run.
		Thread bridge = new Thread(() -> page.messageBox("Navigation", "Saved for later", "OK")); // the WebView's own thread
		bridge.start();
		bridge.join();
		settle();
		AlertDialog box = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box != null && box.isShowing());
		assertEquals("Saved for later", shadowOf(box).getMessage().toString());
	}

	@Test
	public void theCoreActionHandlersAnswer() {
		launch(PAGES + "nav_a.html");
		String env = bridge(page(), () -> page().tropoRequest("action://env/get", "got"));
		assertTrue(env, env.contains("got(200"));
		String device = bridge(page(), () -> page().tropoRequest("action://devicedata/get", "got"));
		assertTrue(device, device.contains("got(200"));
		open("action://navigationmanager/invalidate_view_caches");

		// The starting mode is read first, so the test holds whichever mode the device begins in.
		boolean dark = LayoutManager.isDarkModeActive();
		open("action://layoutmanager/toggle_dark_mode");
		assertEquals(!dark, LayoutManager.isDarkModeActive());

		open("action://hud/show?params=" + Uri.encode("{\"text\":\"Saved\",\"details\":\"Your page is saved\"}"));
		assertTrue(shownTexts(), shownTexts().contains("Saved"));
	}

	@Test
	public void eachHistoryChannelKeepsItsOwnBackStack() {
		launch(null); // index.html: channel "home"
		open(PAGES + "nav_a.html");
		open(PAGES + "news.html"); // channel "news"
		// Item 1 of the drawer menu must be checked once a page of the news channel is shown.
		assertTrue("the drawer follows the channel",
				((com.google.android.material.navigation.NavigationView) activity.findViewById(com.ralnotor.troposphere.R.id.navigation_view)).getMenu().findItem(1).isChecked());
		open(PAGES + "about.html");
		// Back from about.html returns to news.html, the top of the news channel's stack.
		activity.onBackPressed();
		settle();
		assertTrue(shownHtml(), shownHtml().contains("What is new"));
		open(PAGES + "index.html");
		// Back from index.html returns to nav_a.html, skipping the news channel, because home
		// keeps its own stack.
		activity.onBackPressed();
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Navigation</h1>"));
	}

	@Test
	public void aPagesFullScreenVideoShowsOverTheAppUntilBackOrThePageHidesIt() {
		launch(null);
		android.webkit.WebChromeClient chrome = shadowOf(page()).getWebChromeClient();
		boolean[] hidden = {false};
		android.view.View video = new android.view.View(activity);
		// The callback records that the app asked the page to leave full screen.
		chrome.onShowCustomView(video, () -> hidden[0] = true); // what the WebView does as a video goes full screen
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(video.getRootView() == dialog.getWindow().getDecorView());
		// Back closes the full-screen dialog and calls the callback without leaving the page.
		activity.onBackPressed();
		assertTrue(hidden[0]);
		assertFalse(dialog.isShowing());
		assertTrue(shownHtml(), shownHtml().contains("Welcome to Troposphere"));

		chrome.onShowCustomView(new android.view.View(activity), () -> {});
		dialog = ShadowDialog.getLatestDialog();
		chrome.onHideCustomView(); // the page leaves full screen
		assertFalse(dialog.isShowing());
	}

	@Test
	public void aRegionsAdSlotShowsThePlaceholderAtItsSize() {
		launch("http://127.0.0.1:8731/pages/tropo/regions.tropo");
		List<com.ralnotor.troposphere.views.AdContainer> slots = new java.util.ArrayList<>();
		// Each poll advances 600 ms of looper time, so one poll passes the slot's 500 ms delay.
		waitFor(() -> { shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600)); // the slot asks after 500 ms
			slots.clear(); collect(activity.getWindow().getDecorView(), com.ralnotor.troposphere.views.AdContainer.class, slots);
			return !slots.isEmpty() && slots.get(0).getChildCount() > 0; }, 10000);
		android.view.View ad = slots.get(0).getChildAt(0);
		assertEquals(com.ralnotor.troposphere.utils.Utils.dp2px(50), ad.getLayoutParams().height);
		assertEquals(com.ralnotor.troposphere.utils.Utils.dp2px(320), ad.getLayoutParams().width);
		// Stopping the activity empties the slot. Resuming fills it with a new view, as the
		// identity check below shows.
		controller.pause().stop();
		assertEquals(0, slots.get(0).getChildCount());
		controller.start().resume(); // app.launch_from_background asks again
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
		assertEquals(1, slots.get(0).getChildCount());
		assertTrue(ad != slots.get(0).getChildAt(0));
		open(PAGES + "nav_a.html");
		slots.clear();
		collect(activity.getWindow().getDecorView(), com.ralnotor.troposphere.views.AdContainer.class, slots);
		assertTrue("the slot goes with its page", slots.isEmpty());
	}
}
