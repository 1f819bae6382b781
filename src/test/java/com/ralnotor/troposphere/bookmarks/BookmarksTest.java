package com.ralnotor.troposphere.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.bookmarks.data.Bookmarks;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarksTest extends AppTestBase {
	private static final String PAGES = "http://127.0.0.1:8731/pages/";
	/**
	 * Filled by onAdded, which addObserver finds by name.
	 */
	public final List<NotificationCenter.AppMessage> added = new ArrayList<>();

	public void onAdded(NotificationCenter.AppMessage message) {
		added.add(message);
	}

	/** Calls an action through the page's Tropo bridge; returns the JavaScript callback the page got. */
	private String request(String url) {
		HtmlView page = page();
		// "callback" is the JavaScript function the result goes to, as in
		// "javascript:callback(200, ...".
		page.tropoRequest(url, "callback");
		settle();
		return lastJs(page);
	}

	/** The URLs of the bookmarks in env.bookmarks.list. */
	private List<String> list() {
		List<String> out = new ArrayList<>();
		// Each entry of bookmarks.list is a JSON object with a url.
		List<?> list = Environment.env.search("bookmarks.list");
		for (Object b : list) out.add(((JSONObject) b).getString("url"));
		return out;
	}

	@Test
	public void toggleAddsThenRemoves() throws Exception {
		launch(PAGES + "rain.html");
		NotificationCenter.addObserver(this, "bookmark.added", "onAdded");
		assertTrue(request("action://bookmarks/toggle").startsWith("javascript:callback(200,"));
		assertEquals(true, Environment.env.get("is_bookmarked"));
		assertEquals("[" + PAGES + "rain.html]", list().toString());
		// The title comes from the page's metadata.
		assertEquals("Rain", added.get(0).extra.optString("title"));
		assertTrue(shownTexts(), shownTexts().contains("Bookmark added"));
		// Toggling the same page again removes the bookmark.
		open("action://bookmarks/toggle");
		assertEquals(false, Environment.env.get("is_bookmarked"));
		assertEquals("[]", list().toString());
		assertTrue(shownTexts(), shownTexts().contains("Bookmark removed"));
	}

	@Test
	public void changeUrlWithoutMetaBookmarksTheUrlUntitled() throws Exception {
		launch(PAGES + "clouds.html");
		NotificationCenter.addObserver(this, "bookmark.added", "onAdded");
		// Replaces the URL the toggle bookmarks; the page shown stays clouds.html, and the
		// bookmark gets "Untitled page" as its title.
		NotificationCenter.postNotification("bookmark.change_url", "bookmark_url", PAGES + "rain.html");
		open("action://bookmarks/toggle");
		assertEquals("[" + PAGES + "rain.html]", list().toString());
		assertEquals("Untitled page", added.get(0).extra.optString("title"));
	}

	@Test
	public void getReturnsListWithLimitAndCategory() {
		launch(PAGES + "clouds.html");
		open("action://bookmarks/toggle");
		open(PAGES + "rain.html");
		open("action://bookmarks/toggle");
		// The newest bookmark is listed first: limit 1 gives Rain, and only Clouds has the weather
		// category.
		assertEquals("[Rain]", titles(request("action://bookmarks/get?params=" + Uri.encode("{\"limit\": 1}"))));
		assertEquals("[Clouds]", titles(request("action://bookmarks/get?params=" + Uri.encode("{\"category\": \"weather\"}"))));
		assertEquals("[Rain, Clouds]", titles(request("action://bookmarks/get")));
	}

	private static String titles(String js) {
		// The third callback argument is a Base64 JSON array; the pattern also requires status
		// 200.
		Matcher m = Pattern.compile("javascript:callback\\(200, .*, '(.*)'\\);").matcher(js);
		assertTrue(js, m.matches());
		List<String> out = new ArrayList<>();
		for (Object b : new JSONArray(new String(Base64.decode(m.group(1), Base64.DEFAULT))))
			out.add(((JSONObject) b).getString("title"));
		return out.toString();
	}

	@Test
	public void listScreenShowsBookmarks() {
		launch(PAGES + "clouds.html");
		open("action://bookmarks/toggle");
		open(PAGES + "list.bookmarks");
		// The list page fills in asynchronously, so it is waited for.
		waitFor(() -> shownHtml().contains("<a href=\"" + PAGES + "clouds.html\">Clouds</a> weather"), 10000);
	}

	@Test
	public void bookmarksSurviveRestart() {
		launch(PAGES + "clouds.html");
		open("action://bookmarks/toggle");
		// A full teardown, so the second launch must read the bookmark back from storage.
		controller.pause().stop().destroy();
		launch(PAGES + "clouds.html");
		assertEquals(true, Environment.env.get("is_bookmarked"));
		assertEquals("[" + PAGES + "clouds.html]", list().toString());
	}

	@Test
	public void onlineBookmarksFollowOnlyTheSignedInUser() {
		launch(PAGES + "clouds.html");
		BookmarksController bookmarks = (BookmarksController) nav().getActionHandler("bookmarks");
		// Online mode with a database bound to the controller, so online bookmarks reach
		// env.bookmarks.list.
		bookmarks.getMod().setOnlineMode(true);
		bookmarks.setDatabase(new Bookmarks(bookmarks));
		FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("ann"));
		// After the switch to bob, ann's bookmarks must no longer reach the list.
		FirebaseAuth.getInstance().updateCurrentUser(new FirebaseUser("bob"));
		addOnline("ann", "rain.html");
		assertEquals("[]", list().toString());
		// Signed out, no user's online bookmarks may reach the list.
		FirebaseAuth.getInstance().updateCurrentUser(null);
		addOnline("bob", "clouds.html");
		assertEquals("[]", list().toString());
	}

	/** Adds a bookmark to the user's bookmarks in the online database, as another device of theirs does. */
	private static void addOnline(String user, String url) {
		// Each bookmark is stored under the md5 of its URL.
		FirebaseDatabase.getInstance().getReference().child("bookmarks").child(user).child(Utils.md5(url.getBytes()))
				.setValue(Map.of("url", url, "title", url, "status", "added", "modification_date", 1));
	}

	@Test
	public void oldUrlIsConvertedOnLaunch() {
		// Stored before launch in the old form, with a relative URL and a version field; the
		// launch must turn it into the absolute page URL.
		Localstorage.put("http://localstorage/user/bookmarks",
				"[{\"url\": \"articles/clouds.html\", \"title\": \"Clouds\", \"version\": \"1.0\"}]".getBytes());
		launch(null);
		waitFor(() -> list().equals(List.of(PAGES + "clouds.html")), 10000);
	}
}
