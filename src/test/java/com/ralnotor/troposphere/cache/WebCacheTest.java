package com.ralnotor.troposphere.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class WebCacheTest extends AppTestBase {
	private static final String PAGE = "http://127.0.0.1:8731/wc/page.html";

	@Test
	public void pageIsStoredServedFromCacheThenRevalidatedWhenStale() throws Exception {
		List<String> requests = new ArrayList<>();
		ContentServer.addHandler("/wc/", ex -> {
			String etag = ex.getRequestHeaders().getFirst("If-None-Match");
			requests.add(String.valueOf(etag));
			ex.getResponseHeaders().set("Content-Type", "text/html");
			ex.getResponseHeaders().set("ETag", "\"v1\"");
			ex.getResponseHeaders().set("Cache-Control", "max-age=1");
			byte[] body = "<html>cached page</html>".getBytes(StandardCharsets.UTF_8);
			if ("\"v1\"".equals(etag)) ex.sendResponseHeaders(304, -1);
			else { ex.sendResponseHeaders(200, body.length); ex.getResponseBody().write(body); }
			ex.close();
		});
		launch(null);
		assertEquals("<html>cached page</html>", new String(WebCache.getInstance().get(PAGE).getData(), StandardCharsets.UTF_8));
		assertEquals("<html>cached page</html>", new String(WebCache.getInstance().get(PAGE).getData(), StandardCharsets.UTF_8));
		assertEquals(List.of("null"), requests);
		Thread.sleep(2100);
		CacheResponse stale = WebCache.getInstance().get(PAGE);
		assertEquals(200, stale.getStatusCode());
		assertEquals("<html>cached page</html>", new String(stale.getData(), StandardCharsets.UTF_8));
		assertEquals(List.of("null", "\"v1\""), requests);
		String rows = new String(WebCache.getInstance().get("http://troposphere/debug/webcache/metadata?url=wc/page.html&limit=5").getData(), StandardCharsets.UTF_8);
		assertEquals(rows, PAGE, new org.jsonmap.JSONArray(rows).getJSONObject(0).getString("url"));
	}

	@Test
	public void bundledPageIsServedOfflineAndActionUrlsReachTheirHandler() {
		launch(null);
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Environment.env.refreshInternetState();
		CacheResponse about = WebCache.getInstance().get("http://127.0.0.1:8731/pages/about.html");
		assertEquals(200, about.getStatusCode());
		assertTrue(new String(about.getData(), StandardCharsets.UTF_8).contains("About"));

		List<CacheResponse> answers = new ArrayList<>();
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
		finish();
		launch(null);
		assertEquals("kept", new String(WebCache.getInstance().get("http://localstorage/user/note").getData(), StandardCharsets.UTF_8));
	}
}
