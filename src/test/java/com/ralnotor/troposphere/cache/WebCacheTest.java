package com.ralnotor.troposphere.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.volley.Request;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function1;

import org.jsonmap.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebCacheTest extends AppTestBase {
	private static final String PAGE = "http://127.0.0.1:8731/wc/page.html";

	@Test
	public void pageIsStoredServedFromCacheThenRevalidatedWhenStale() throws Exception {
		List<String> requests = new ArrayList<>();
		// Logs If-None-Match per request; String.valueOf gives "null" when the header is absent.
		ContentServer.addHandler("/wc/", ex -> {
			String etag = ex.getRequestHeaders().getFirst("If-None-Match");
			requests.add(String.valueOf(etag));
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.getResponseHeaders().set("ETag", "\"v1\"");
			// max-age=1 makes the entry stale after one second; the sleep of 2100 ms passes that.
			ex.getResponseHeaders().set("Cache-Control", "max-age=1");
			byte[] body = "<html>cached page</html>".getBytes(StandardCharsets.UTF_8);
			// A matching ETag is answered with 304 and no body.
			if ("\"v1\"".equals(etag)) ex.sendResponseHeaders(304, -1);
			else { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); }
			ex.close();
		});
		launch(null);
		assertEquals("<html>cached page</html>", new String(WebCache.getInstance().get(PAGE).getData(), StandardCharsets.UTF_8));
		// A second fetch comes from the cache: still only one request logged.
		CacheResponse cached = WebCache.getInstance().get(PAGE);
		assertEquals("<html>cached page</html>", new String(cached.getData(), StandardCharsets.UTF_8));
		// The cached response carries its URL in X-Location.
		assertEquals(PAGE, cached.getHeader("X-Location"));
		assertEquals(List.of("null"), requests);
		Thread.sleep(2100);
		CacheResponse stale = WebCache.getInstance().get(PAGE);
		// A stale entry revalidated with 304 is served as 200 with the stored body.
		assertEquals(200, stale.getStatusCode());
		assertEquals("<html>cached page</html>", new String(stale.getData(), StandardCharsets.UTF_8));
		assertEquals(List.of("null", "\"v1\""), requests);
		// The debug metadata URL takes a relative url and a row limit.
		String rows = new String(WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?url=wc/page.html&limit=5").getData(), StandardCharsets.UTF_8);
		assertEquals(rows, PAGE, new org.jsonmap.JSONArray(rows).getJSONObject(0).getString("url"));
	}

	@Test
	public void pagesWithAMaxAgeThatIsNoNumberAreServed() {
		ContentServer.addHandler("/wc-maxage/", ex -> {
			// "max-age=" has no number and 99999999999 does not fit in an int; both must still be
			// served.
			ex.getResponseHeaders().set("Cache-Control", ex.getRequestURI().getPath().contains("empty") ? "max-age=" : "max-age=99999999999");
			ex.getResponseHeaders().set("ETag", "\"v1\"");
			byte[] body = "<html>page</html>".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		launch(null);
		List<Integer> statuses = new ArrayList<>();
		for (String page : new String[] {"empty", "huge"}) statuses.add(WebCache.getInstance().get("http://127.0.0.1:8731/wc-maxage/" + page).getStatusCode());
		// The async path must handle the empty max-age too.
		WebCache.getInstance().get("http://127.0.0.1:8731/wc-maxage/empty-async", new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				statuses.add(response.getStatusCode());
			}

			@Override
			public void requestFailed(CacheResponse response) {
				statuses.add(response.getStatusCode());
			}
		});
		waitFor(() -> statuses.size() == 3, 10000);
		assertEquals(List.of(200, 200, 200), statuses);
	}

	@Test
	public void relativeRedirectIsFollowed() {
		ContentServer.addHandler("/wc-moved/", ex -> {
			// A relative Location resolves against the request URL: /wc-moved/about.html with
			// ../pages/about.html gives /pages/about.html.
			ex.getResponseHeaders().set("Location", "../pages/about.html");
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		launch(null);
		CacheResponse about = WebCache.getInstance().get("http://127.0.0.1:8731/wc-moved/about.html");
		assertEquals(200, about.getStatusCode());
		assertTrue(new String(about.getData(), StandardCharsets.UTF_8).contains("About"));
	}

	@Test
	public void cachedRedirectLoopEndsOffline() {
		ContentServer.addHandler("/wc-loop/", ex -> {
			ex.getResponseHeaders().set("Cache-Control", "max-age=100");
			// a redirects to b and b to a, each cached for 100 s.
			ex.getResponseHeaders().set("Location", "http://127.0.0.1:8731/wc-loop/" + (ex.getRequestURI().getPath().endsWith("a") ? "b" : "a"));
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		launch(null);
		assertEquals(500, WebCache.getInstance().get("http://127.0.0.1:8731/wc-loop/a").getStatusCode());
		goOffline();
		// Offline, the cached redirects must still end in 500 rather than loop.
		assertEquals(500, WebCache.getInstance().get("http://127.0.0.1:8731/wc-loop/a").getStatusCode());
	}

	@Test
	public void bodyCutOffByAResetIsAnError() throws Exception {
		launch(null);
		// Port 0 takes any free port; the backlog of 1 is enough for the single request.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					// Announces 100 body bytes but sends only 4.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\npart".getBytes(StandardCharsets.UTF_8));
					Thread.sleep(500);
					socket.setSoLinger(true, 0); // the connection is reset on close
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}).start();
			// 599 is the status the cache gives a body cut off by a reset.
			assertEquals(599, WebCache.getInstance().get("http://127.0.0.1:" + server.getLocalPort() + "/page.html").getStatusCode());
		}
	}

	@Test
	public void jsonRequestsAreSentWithTheMethodAsked() {
		List<String> methods = new ArrayList<>();
		ContentServer.addHandler("/wc-method/", ex -> {
			methods.add(ex.getRequestMethod());
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		launch(null);
		String url = "http://127.0.0.1:8731/wc-method/item";
		List<CacheResponse> answers = new ArrayList<>();
		// Used as both the success and the error callback, so either answer ends the wait.
		Function1<CacheResponse, Unit> answered = answer -> {
			answers.add(answer);
			return Unit.INSTANCE;
		};
		ExtensionsKt.request(url, new JSONObject("name", "x"), Request.Method.PUT, null, answered, answered);
		// The suspending overload, driven from Java through a hand-made Continuation.
		ExtensionsKt.request(url, new JSONObject("name", "x"), Request.Method.PUT, null, new Continuation<CacheResponse>() {
			@Override
			public CoroutineContext getContext() {
				return EmptyCoroutineContext.INSTANCE;
			}

			@Override
			public void resumeWith(Object answer) {
				answers.add((CacheResponse) answer);
			}
		});
		waitFor(() -> answers.size() == 2, 10000);
		assertEquals(List.of("PUT", "PUT"), methods);
	}

	@Test
	public void failingDatabaseActionLeavesTheCacheWorking() {
		launch(null);
		// A database action that throws must not stop later cache requests from being answered.
		DBThread.makeAction(new DBAction() {
			@Override
			public void run(WebCacheSQLiteHelper.DBParamHolder holder) {
				throw new IllegalStateException("action failed");
			}
		});
		List<CacheResponse> answers = new ArrayList<>();
		// Run on its own thread, with waitFor bounding the wait at 10 s.
		new Thread(() -> answers.add(WebCache.getInstance().get("http://127.0.0.1:8731/pages/about.html"))).start();
		waitFor(() -> !answers.isEmpty(), 10000);
		assertEquals(200, answers.get(0).getStatusCode());
	}

	@Test
	public void bundledPageIsServedOfflineAndActionUrlsReachTheirHandler() {
		launch(null);
		goOffline();
		CacheResponse about = WebCache.getInstance().get("http://127.0.0.1:8731/pages/about.html");
		assertEquals(200, about.getStatusCode());
		assertTrue(new String(about.getData(), StandardCharsets.UTF_8).contains("About"));

		List<CacheResponse> answers = new ArrayList<>();
		// Action URLs go through the cache to their handler; env's answer includes first_run.
		WebCache.getInstance().get(Utils.createActionUrl("env", "get"), new WebCache.AsyncRequestAdapter() {
			@Override
			public void requestFinished(CacheResponse response) {
				answers.add(response);
			}
		});
		waitFor(() -> !answers.isEmpty(), 10000);
		assertTrue(new String(answers.get(0).getData(), StandardCharsets.UTF_8).contains("first_run"));
	}

	@Test
	public void localstorageSurvivesARestart() {
		launch(null);
		Localstorage.put("http://localstorage/user/note", "kept".getBytes(StandardCharsets.UTF_8));
		// Local storage must outlast the activity and be read back by the next launch.
		finish();
		launch(null);
		assertEquals("kept", new String(WebCache.getInstance().get("http://localstorage/user/note").getData(), StandardCharsets.UTF_8));
	}

	private void goOffline() {
		// No active network, then the environment rereads the state so the cache sees it.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Environment.env.refreshInternetState();
	}
}
