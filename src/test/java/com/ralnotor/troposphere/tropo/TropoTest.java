package com.ralnotor.troposphere.tropo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.modaltropo.ModalTropoController;

import com.sun.net.httpserver.HttpExchange;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TropoTest extends AppTestBase {
	private static final String PAGES = ContentServer.BASE_URL + "pages/tropo/";
	private static final List<String> detailRequests = new CopyOnWriteArrayList<>();
	/**
	 * Static, because the handlers go into the static ContentServer: they are registered only once
	 * per JVM.
	 */
	private static boolean watching;

	/** Notes the validators of each request for the detail region's page; regions.tropo may be kept 10 minutes. */
	@BeforeClass
	public static void watchPages() throws Exception {
		if (watching) return;
		watching = true;
		// A private static method, invoked with a null receiver; renaming it breaks these
		// handlers.
		Method serve = ContentServer.class.getDeclaredMethod("serveFile", HttpExchange.class);
		serve.setAccessible(true);
		for (String page : new String[] {"welcome.html", "regions.tropo"}) ContentServer.addHandler("/pages/tropo/" + page, ex -> {
			// max-age=600 is 10 minutes, so a revisit can take regions.tropo from the cache.
			if (page.equals("regions.tropo")) ex.getResponseHeaders().set("Cache-Control", "max-age=600");
			else detailRequests.add(ex.getRequestHeaders().getFirst("If-None-Match") + "|"
					+ ex.getRequestHeaders().getFirst("If-Modified-Since"));
			// Headers are set first, then the file is served as usual.
			try {
				serve.invoke(null, ex);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		});
	}

	private TropoView regions() {
		launch(null);
		open(PAGES + "regions.tropo");
		TropoView view = controller(TropoController.class).getView();
		assertTrue(view.isShown());
		return view;
	}

	private <T extends Controller<?>> T controller(Class<T> type) {
		try {
			// Reads the private list by name.
			Field f = NavigationManager.class.getDeclaredField("controllers");
			f.setAccessible(true);
			// Only the exact class counts, and the first match is returned.
			for (Object c : (List<?>) f.get(nav())) if (c.getClass() == type) return type.cast(c);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	private static String html(TropoView view, String region) {
		var data = shadowOf((WebView) view.getJumpTarget(region).getHtmlView()).getLastLoadDataWithBaseURL();
		return data == null ? "" : data.data;
	}

	private void action(String action, String params) {
		open("action://tropo/" + action + "?params=" + Uri.encode(params));
	}

	@Test
	public void showsRegionsAndOpensLinksInTheTargetedRegion() {
		TropoView view = regions();
		assertTrue(html(view, "topics").contains("<h1>Topics</h1>"));
		assertTrue(html(view, "topics").contains("<a href=\"guide.html\">Guide</a>"));
		assertTrue(html(view, "detail").contains("<h1>Welcome</h1>"));
		View top = view.getJumpTarget("topics").getView(), bottom = view.getJumpTarget("detail").getView();
		// (Robolectric's WebView keeps no frame, so the top region is judged by its measured height)
		assertTrue(top.getMeasuredHeight() > 0 && bottom.getTop() == top.getMeasuredHeight());
		// The detail region fills the view to its bottom.
		assertEquals(view.getHeight(), bottom.getBottom());

		// The relative link resolves against the topics page and opens in the detail region, its
		// target.
		view.getJumpTarget("topics").getHtmlView().handleUrl("guide.html");
		settle();
		assertTrue(html(view, "detail").contains("<h1>Guide</h1>"));
		assertTrue(html(view, "topics").contains("<h1>Topics</h1>"));
		assertEquals(PAGES + "guide.html", view.getJumpState().searchString("detail.last_url"));
	}

	@Test
	public void refreshSubviewsRendersTheNamedRegionAgain() {
		TropoView view = regions();
		for (String region : new String[] {"topics", "detail"})
			view.getJumpTarget(region).getHtmlView().loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		action("refresh_subviews", "{\"names\": [\"topics\"]}");
		assertTrue(html(view, "topics").contains("<h1>Topics</h1>"));
		// Only named regions render again; detail stays blank.
		assertEquals("", html(view, "detail"));
	}

	@Test
	public void callJsRunsScriptInTheNamedRegion() throws Exception {
		TropoView view = regions();
		action("topics/call_js", "{\"js\": \"highlight(1)\"}");
		assertTrue(sentJs(view.getJumpTarget("topics").getHtmlView()).contains("javascript:highlight(1)"));
	}

	@Test
	public void pullToRefreshRevalidatesTheRegionWithTheServer() throws Exception {
		TropoView view = regions();
		SwipeRefreshLayout refresh = view.getSwipeRefreshLayout();
		// The refresh layout is tagged with the region it refreshes.
		assertEquals(view.getJumpTarget("detail"), refresh.getTag());
		int before = detailRequests.size();
		pull(refresh);
		assertTrue(refresh.isRefreshing());
		settle();
		assertFalse(refresh.isRefreshing());
		assertEquals(before + 1, detailRequests.size());
		// "null|null" would mean a request without validators, that is, a fetch that revalidates
		// nothing.
		assertFalse(detailRequests.get(before).equals("null|null"));
		assertTrue(html(view, "detail").contains("<h1>Welcome</h1>"));
	}

	/** Starts a refresh of the region, as a pull on it does. */
	private static void pull(SwipeRefreshLayout refresh) throws Exception {
		// Private androidx field read by name.
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
	}

	@Test
	public void refreshedDataStaysOnRenderAndAFailedRefreshEnds() throws Exception {
		AtomicInteger count = new AtomicInteger();
		AtomicBoolean failing = new AtomicBoolean();
		// count.json returns n one higher on each request, so the first render shows n=1.
		ContentServer.addHandler("/pages/tropo/count.tropo", ex -> answer(ex, 200, "application/x-tropo+json",
				"{\"rows\": [{\"columns\": [{\"name\": \"count\", \"pull_to_refresh\": true,"
				+ " \"template\": \"<p>{{#count}}n={{n}}{{/count}}</p>\", \"data\": {\"ref:count\": \"count.json\"}}]}]}"));
		ContentServer.addHandler("/pages/tropo/count.json", ex -> answer(ex, failing.get() ? 500 : 200, "application/json",
				"{\"n\": " + count.incrementAndGet() + "}"));
		try {
			launch(null);
			open(PAGES + "count.tropo");
			TropoView view = controller(TropoController.class).getView();
			assertTrue(html(view, "count"), html(view, "count").contains("n=1"));
			pull(view.getSwipeRefreshLayout());
			settle();
			assertTrue(html(view, "count"), html(view, "count").contains("n=2"));
			action("refresh_subviews", "{\"names\": [\"count\"]}");
			// A render from refresh_subviews keeps the data of the last refresh, so n stays 2.
			assertTrue(html(view, "count"), html(view, "count").contains("n=2"));

			failing.set(true);
			pull(view.getSwipeRefreshLayout());
			settle();
			// A 500 still ends the refreshing state.
			assertFalse(view.getSwipeRefreshLayout().isRefreshing());
		} finally {
			// Removed in finally, so a failing assertion doesn't leave these handlers for later
			// tests.
			ContentServer.removeHandler("/pages/tropo/count.tropo");
			ContentServer.removeHandler("/pages/tropo/count.json");
		}
	}

	private static void answer(HttpExchange ex, int status, String type, String body) throws IOException {
		// Closing the exchange ends the response.
		try (ex) {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", type);
			// no-cache makes each pull go back to the server.
			ex.getResponseHeaders().set("Cache-Control", "no-cache");
			ex.sendResponseHeaders(status, bytes.length);
			ex.getResponseBody().write(bytes);
		}
	}

	@Test
	public void actionsPostedBeforeTheScreenIsLeftDoNothingAfter() {
		regions();
		// Both actions are posted for the current screen, and open then leaves it before they run.
		nav().handleUrl("action://tropo/refresh_subviews?params=" + Uri.encode("{\"names\": [\"topics\"]}"));
		nav().handleUrl("action://tropo/topics/call_js?params=" + Uri.encode("{\"js\": \"highlight(1)\"}"));
		open(PAGES + "guide.html");
		assertTrue(shownHtml().contains("<h1>Guide</h1>"));
	}

	@Test
	public void invalidateCacheMakesTheNextVisitBuildTheViewAgain() {
		TropoView first = regions();
		open(PAGES + "guide.html");
		open(PAGES + "regions.tropo");
		// A revisit reuses the cached view object.
		assertTrue("the cached view", first == controller(TropoController.class).getView());
		action("invalidate_cache", "{}");
		open(PAGES + "guide.html");
		open(PAGES + "regions.tropo");
		assertFalse(first == controller(TropoController.class).getView());
	}

	@Test
	public void modalTropoPageOpensAsModalAndCloses() {
		regions();
		open(PAGES + "dialog.modaltropo");
		ModalTropoController modal = controller(ModalTropoController.class);
		assertTrue(nav().getLayoutManager().isModalMode());
		assertTrue(modal.isVisible());
		assertTrue(html(modal.getView(), "dialog").contains("A tropo screen shown as a modal."));

		open("action://layoutmanager/cancel_modal");
		assertFalse(nav().getLayoutManager().isModalMode());
		assertFalse(modal.isVisible());
		assertTrue(controller(TropoController.class).getView().isShown());
	}
}
