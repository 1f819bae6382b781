package com.ralnotor.troposphere.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.android.volley.Request;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheRequest;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.contentserver.FeedbackHandler;
import com.ralnotor.troposphere.pushnotifications.TropoMessagingService;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.views.AdContainer;

import org.jsonmap.JSONArray;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/** Push, local notifications, analytics, review prompt and feedback, from the app's start. */
public class ServicesTest extends AppTestBase {
	private static final String PAGES = "http://127.0.0.1:8731/pages/";

	private NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private List<String> notificationTexts() {
		// Concatenation turns a missing title or text into "null"; "Soon|null" means title Soon
		// and no text.
		return shadowOf(notifications()).getAllNotifications().stream()
				.map(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT))
				.collect(Collectors.toList());
	}

	private static String action(String path, String json) {
		// The params JSON is URL-encoded into the query.
		return "action://" + path + "?params=" + Uri.encode(json);
	}

	/** Runs an action as a page's tropoRequest does, and returns its answer. */
	private String request(String url) {
		AtomicReference<CacheResponse> answer = new AtomicReference<>();
		new CacheRequest(url, new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				answer.set(response);
			}
		}, Request.Method.GET).execute();
		// Only requestFinished is overridden, so a failed request leaves the answer null and this
		// wait times out.
		waitFor(() -> answer.get() != null, 10000);
		// Decoded with the platform's default charset.
		return new String(answer.get().getData());
	}

	@Test
	public void pushMessageShowsItsNotificationAndTheTapOpensItsPage() {
		launch(null);
		Intent push = new Intent("com.google.firebase.MESSAGING_EVENT")
				.setClass(RuntimeEnvironment.getApplication(), TropoMessagingService.class)
				.putExtra("jump_url", PAGES + "about.html")
				.putExtra("gcm.notification.body", "Read about the app");
		// Flags 0, startId 1, as for a service's first start.
		Robolectric.buildService(TropoMessagingService.class, push).create().startCommand(0, 1);
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, shown.size());
		assertEquals("Read about the app", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// From Android 8 a notification is only shown on an existing channel.
		assertNotNull(notifications().getNotificationChannel(shown.get(0).getChannelId()));

		Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
		assertEquals(TroposphereActivity.class.getName(), tap.getComponent().getClassName());
		// The old activity goes away, and a new one starts from the tap's intent, as a cold start
		// from the notification would.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(TroposphereActivity.class, tap).setup();
		activity = controller.get();
		waitFor(() -> shownHtml().contains("Troposphere shows pages and screens"), 20000);
	}

	@Test
	public void scheduledNotificationShowsWhenItsWorkerRunsAndCancelRemovesIt() {
		launch(null);
		// Dates are in whole seconds since the epoch; "soon" is due 1 s from now and "later" in
		// 3600 s.
		long now = System.currentTimeMillis() / 1000;
		open(action("localnotifications/schedule",
				"{\"id\": \"soon\", \"alert\": \"Soon\", \"date\": " + (now + 1) + ", \"show_in_foreground\": true}"));
		open(action("localnotifications/schedule",
				"{\"id\": \"later\", \"alert\": \"Later\", \"date\": " + (now + 3600) + ", \"show_in_foreground\": true}"));
		waitFor(() -> { // the worker's delay passes on the device's clock
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return notificationTexts().contains("Soon|null");
		}, 60000);
		// "later", an hour away, is still pending.
		assertTrue(request(action("localnotifications/get", "{}")).contains("Later"));

		open(action("localnotifications/cancel", "{\"id\": \"later\"}"));
		assertFalse(request(action("localnotifications/get", "{}")).contains("Later"));
	}

	@Test
	public void alertsThatFireTogetherEachKeepTheirNotificationAndTap() {
		launch(null);
		long now = System.currentTimeMillis() / 1000;
		for (String id : new String[] {"Rain", "Snow"}) open(action("localnotifications/schedule",
				"{\"id\": \"" + id + "\", \"alert\": \"" + id + "\", \"date\": " + (now + 1) + ", \"show_in_foreground\": true}"));
		waitFor(() -> {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			return notificationTexts().containsAll(List.of("Rain|null", "Snow|null"));
		}, 20000);
		for (Notification shown : shadowOf(notifications()).getAllNotifications()) // a tap opens the app on its own alert
			assertEquals(shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString(),
					shadowOf(shown.contentIntent).getSavedIntent().getStringExtra("notification_message"));
	}

	@Test
	public void pageViewsAndConfiguredMessagesAreAnalyticsEvents() {
		FirebaseAnalytics.events.clear();
		launch(null);
		open(PAGES + "services.html");
		open(action("firebaseappmeasurement/track", "{\"event\": \"share\", \"params\": {\"item_id\": \"services\"}}"));
		// Uses item_id if present, else item_name, else "". So app_open, which has neither, reads
		// "app_open:".
		List<String> events = FirebaseAnalytics.events.stream()
				.map(e -> e.name + ":" + e.params.getString("item_id", e.params.getString("item_name", "")))
				.collect(Collectors.toList());
		assertTrue(events.toString(), events.contains("app_open:"));
		assertTrue(events.toString(), events.contains("select_content:services"));
		assertTrue(events.toString(), events.contains("share:services"));
		assertEquals("services", FirebaseAnalytics.userProperties.get("last_shared"));
	}

	@Test
	public void campaignCodeOfTheFirstDeepLinkIsKept() {
		FirebaseAnalytics.events.clear();
		// The app starts from a deep link that carries the campaign code.
		launchFrom(new Intent(Intent.ACTION_MAIN).setData(Uri.parse("troposphere://open?campaign_code=spring")));
		waitFor(() -> FirebaseAnalytics.events.stream().anyMatch(e -> e.name.equals("campaign_details")), 10000);
		JSONArray codes = Environment.env.search("persist.campaign_codes_from_past_year.campaign_codes");
		assertEquals("spring", codes.getJSONObject(0).getString("code"));
	}

	@Test
	public void reviewFlowRunsOnTheAllowedPageAndNotAgain() {
		launch(null);
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getLong("last_prompt_time", 0));
		open(PAGES + "review.html");
		assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getLong("last_prompt_time", 0) > 0);

		// With the time reset to 0, only another record of the earlier prompt can stop a second
		// one; 0 afterwards shows none ran.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putLong("last_prompt_time", 0).commit();
		open(PAGES + "services.html");
		open(PAGES + "review.html");
		assertEquals(0, activity.getPreferences(Context.MODE_PRIVATE).getLong("last_prompt_time", 0));
	}

	@Test
	public void anAdSlotAsksAgainOnceTheInternetIsBack() {
		launch(PAGES + "tropo/regions.tropo");
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// A null active network means offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		List<AdContainer> slots = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), AdContainer.class, slots);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the slot asks after 500 ms
		// While offline the slot holds no ad.
		assertEquals(0, slots.get(0).getChildCount());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		settle();
		slots.get(0).requestLayout(); // a later layout
		// 3 × 600 ms = 1800 ms, past the 500 ms ask after the new layout.
		for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertEquals(1, slots.get(0).getChildCount());
	}

	@Test
	public void sendFeedbackDeliversTheLogAndFieldsToTheServer() {
		launch(null);
		// received is static and grows across tests, so counts are taken relative to before.
		int before = FeedbackHandler.received.size();
		open(action("logger/log_data", "{\"note\": \"checked the services\"}"));
		String answer = request(action("logger/send_feedback", "{\"message\": \"Great app\"}"));
		assertEquals(before + 1, FeedbackHandler.received.size());
		assertTrue(answer, answer.contains("\"form\""));
		List<FeedbackHandler.Part> form = FeedbackHandler.received.get(before);
		// findFirst().get() throws if the form has no params part.
		String params = form.stream().filter(p -> p.name().equals("params")).findFirst().get().text();
		assertTrue(params, params.contains("Great app"));
		assertTrue(form.stream().anyMatch(p -> p.name().equals("env")));
		FeedbackHandler.Part log = form.stream().filter(p -> p.name().equals("log")).findFirst().get();
		assertEquals("tropo.log", log.fileName());
		assertTrue(log.text(), log.text().contains("checked the services"));
	}
}
