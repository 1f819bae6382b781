package com.ralnotor.troposphere.backgroundupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.contentserver.UpdateHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundUpdateTest extends AppTestBase {
	private static final String PAGES = ContentServer.BASE_URL + "pages/";
	private final Watch watch = new Watch();

	/** Counts the finished update checks. */
	public static class Watch {
		final AtomicInteger checks = new AtomicInteger();
		/**
		 * Copy-on-write because the content server's handler thread reads titles while the test
		 * thread adds them.
		 */
		final List<String> titles = new CopyOnWriteArrayList<>();

		/**
		 * Called by NotificationCenter on "background_update.check_end".
		 */
		public void checkEnd() { checks.incrementAndGet(); }
	}

	@Before
	public void freshRun() throws Exception {
		// as a new process: the update thread and env of an earlier test's app go, the cache holds the bundled version
		NotificationCenter.postNotification("app.exit");
		Environment.env = null;
		// Version 1 is older than any published version the tests set, so a check finds an update.
		WebCache.getInstance().setVersion("content", 1);
		// a slow network: the first changeset arrives once the drawer footer shows the download
		ContentServer.addHandler("/updates/content_1.bson", ex -> {
			// Polls every 20 ms for up to 10 s; after that the changeset is served anyway, and the
			// test's assertions on the titles decide.
			for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
					&& !watch.titles.contains("Downloading update..."); ) sleep(20);
			new UpdateHandler().handle(ex);
		});
	}

	@After
	public void exit() throws Exception {
		// Static server state is shared by all tests, so the published version and a running
		// server are restored for the next one.
		UpdateHandler.published = Integer.MAX_VALUE;
		ContentServer.start();
		ContentServer.removeHandler("/updates/content_1.bson");
		if (activity != null) activity.finish();
	}

	/** Starts the app, watching its update checks from the start (the first one comes 10 s after it). */
	private void startApp() throws Exception {
		start(null);
		// Added after start; the first check comes 10 s later, so none is missed.
		NotificationCenter.addObserver(watch, "background_update.check_end", "checkEnd", NotificationCenter.EMPTY_PARAM);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Keeps the interrupt flag set for the caller.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the app until n update checks have ended, noting the titles the drawer footer shows meanwhile. */
	private void awaitChecks(int n) {
		waitFor(() -> {
			TextView title = footer(R.id.title);
			// Records each distinct title once, in the order first seen.
			if (title != null && !watch.titles.contains(title.getText().toString())) watch.titles.add(title.getText().toString());
			return watch.checks.get() >= n;
		}, 40000);
		settle();
	}

	private TextView footer(int id) {
		List<BackgroundUpdateView> views = new ArrayList<>();
		// The footer lives in the navigation view; without it this returns null.
		if (activity.findViewById(R.id.navigation_view) != null) {
			collect(activity.findViewById(R.id.navigation_view), BackgroundUpdateView.class, views);
		}
		return views.isEmpty() ? null : views.get(0).findViewById(id);
	}

	private String page(String name) {
		open(PAGES + name);
		return shownHtml();
	}

	private void begin() {
		open("action://backgroundupdate/begin");
	}

	@Test
	public void checkAtStartAppliesTheNewerVersion() throws Exception {
		UpdateHandler.published = 2;
		startApp();
		awaitChecks(1);
		assertTrue(watch.titles.toString(), watch.titles.contains("Downloading update..."));
		assertEquals("Update complete", footer(R.id.title).getText().toString());
		assertEquals(2, WebCache.getInstance().getVersionOfDatabase("content"));
		assertTrue(page("update_changed.html").contains("Updated notes"));
		assertTrue(page("update_new.html").contains("Storm watch"));
	}

	@Test
	public void beginChecksAgainDeletesAndIsUpToDate() throws Exception {
		UpdateHandler.published = 2;
		startApp();
		awaitChecks(1);
		assertTrue(page("update_deleted.html").contains("Heat advisory"));
		// Version 3 is published before begin starts the second check.
		UpdateHandler.published = 3;
		begin();
		awaitChecks(2);
		assertEquals(3, WebCache.getInstance().getVersionOfDatabase("content"));
		String gone = page("update_deleted.html");
		// Version 3 deletes this page, so the app shows its not-found page.
		assertTrue(gone, gone.contains("Page not found") && !gone.contains("Heat advisory"));
		begin();
		// A third check with nothing newer reports the content as up to date.
		awaitChecks(3);
		assertEquals("Content is up to date", footer(R.id.title).getText().toString());
	}

	@Test
	public void serverDownShowsErrorAndRetryChecksAgain() throws Exception {
		// Stopped before the start, so the first check already fails.
		ContentServer.stop();
		startApp();
		awaitChecks(1);
		begin();
		awaitChecks(2);
		begin(); // errors beyond basement_menu.background_update.silent_error_limit (2) show
		awaitChecks(3);
		assertEquals("The update failed", footer(R.id.title).getText().toString());
		// Failed checks leave the cached version where it was.
		assertEquals(1, WebCache.getInstance().getVersionOfDatabase("content"));
		// Restarted before the retry link is tapped, so the retry can download.
		ContentServer.start();
		tapLink(footer(R.id.subtitle), "#UpdateRetry");
		awaitChecks(4);
		assertEquals("Update complete", footer(R.id.title).getText().toString());
		// published is not set in this test, and the server serves its changesets up to version 3.
		assertEquals(3, WebCache.getInstance().getVersionOfDatabase("content"));
	}

	@Test
	public void aChangesetCutShortFailsTheUpdate() throws Exception {
		UpdateHandler.published = 2;
		ContentServer.removeHandler("/updates/content_1.bson");
		ContentServer.addHandler("/updates/content_1.bson", ex -> { // the length of a first record, but no record
			ex.sendResponseHeaders(200, 4);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(new byte[] {64, 0, 0, 0});
			}
		});
		startApp();
		awaitChecks(1);
		assertEquals(1, WebCache.getInstance().getVersionOfDatabase("content"));
		assertEquals("", footer(R.id.title).getText().toString()); // a first failure shows nothing, and no "Update complete"
	}

	@Test
	public void aChangesetKeptFromAFailedUpdateIsRevalidatedAndUsed() throws Exception {
		// the server tags changesets: a failed update keeps content_1.bson, the next one revalidates it (304)
		AtomicInteger notModified = new AtomicInteger();
		ContentServer.removeHandler("/updates/content_1.bson");
		ContentServer.addHandler("/updates/content_1.bson", ex -> {
			// Answers a revalidation of the tagged changeset with 304 and no body.
			if ("\"c1\"".equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
				notModified.incrementAndGet();
				ex.sendResponseHeaders(304, -1);
				ex.close();
				return;
			}
			ex.getResponseHeaders().set("ETag", "\"c1\"");
			new UpdateHandler().handle(ex);
		});
		// The first request for content_2.bson gets a 500; later ones are served.
		AtomicInteger failures = new AtomicInteger(1);
		ContentServer.addHandler("/updates/content_2.bson", ex -> {
			if (failures.getAndDecrement() > 0) {
				ex.sendResponseHeaders(500, -1);
				ex.close();
				return;
			}
			new UpdateHandler().handle(ex);
		});
		try {
			startApp();
			awaitChecks(1);
			assertEquals(1, WebCache.getInstance().getVersionOfDatabase("content"));
			begin();
			awaitChecks(2);
			assertEquals(3, WebCache.getInstance().getVersionOfDatabase("content"));
			assertEquals(1, notModified.get()); // kept while content_2.bson downloads, not fetched again
			assertTrue(page("update_changed.html").contains("Updated notes"));
		} finally {
			// Removed here because @After only removes the content_1.bson handler.
			ContentServer.removeHandler("/updates/content_2.bson");
		}
	}

	/** Taps a link of a text (Robolectric's legacy text layout resolves any touch to the line's first character,
	 * so only a link that leads its line can be hit). */
	private void tapLink(TextView view, String url) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the new text out
		Spanned text = (Spanned) view.getText();
		URLSpan link = null;
		// If several spans have the URL, the last one is tapped.
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) if (span.getURL().equals(url)) link = span;
		assertFalse(text.toString(), link == null);
		Layout layout = view.getLayout();
		int start = text.getSpanStart(link), line = layout.getLineForOffset(start);
		// x lies midway between the link's first and last characters; the padding turns layout
		// coordinates into view coordinates.
		float x = (layout.getPrimaryHorizontal(start) + layout.getPrimaryHorizontal(text.getSpanEnd(link) - 1)) / 2
				+ view.getTotalPaddingLeft();
		float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop();
		// A down and an up 10 ms apart at the same point make a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		settle();
	}
}
