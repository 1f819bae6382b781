package com.ralnotor.troposphere.fulltextsearchprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.actionbar.ActionBarController;
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.utils.NotificationCenter;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Full-text search of issue 11: the action bar's search through the Elasticsearch provider and its results view. */
public class ElasticSearchTest extends AppTestBase {
	/**
	 * The list and method are public because addObserver names the method by its string
	 * "onSelect".
	 */
	public final List<NotificationCenter.AppMessage> selected = new ArrayList<>();

	public void onSelect(NotificationCenter.AppMessage message) {
		selected.add(message);
	}

	/** From the app's start, opens the action bar's search and types the text. */
	private ElasticSearchView type(String text) {
		launch(null);
		bar().expand(false, true);
		idle();
		bar().getSearchView().setText(text);
		idle();
		List<ElasticSearchView> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), ElasticSearchView.class, views);
		assertEquals(1, views.size());
		return views.get(0);
	}

	private ElasticSearchView search(String text) {
		ElasticSearchView view = type(text);
		submit();
		return view;
	}

	private void submit() {
		bar().getSearchView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
	}

	private SearchBar bar() {
		return ((ActionBarController) nav().getActionHandler("actionbar")).getSearchBarState().get();
	}

	private void idle() {
		// Two seconds of looper time let the delayed search work run before settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	/** The texts of the results list, one line per row (a row's texts joined by " | "). */
	private static List<String> rows(ElasticSearchView view) {
		ListView list = view.findViewById(R.id.results);
		List<String> rows = new ArrayList<>();
		// Passing null as convertView builds a fresh row each time, so rows never reuse one
		// another's texts.
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(texts(list.getAdapter().getView(i, null, list)));
		return rows;
	}

	private static String texts(View root) {
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		List<String> texts = new ArrayList<>();
		// Only visible, non-empty texts count, so hidden or blank labels never show up in a row
		// string.
		for (TextView t : views) if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0) texts.add(t.getText().toString());
		return String.join(" | ", texts);
	}

	private static void click(ElasticSearchView view, String row) {
		ListView list = view.findViewById(R.id.results);
		int i = rows(view).indexOf(row);
		assertTrue(row + " in " + rows(view), i >= 0);
		// The row index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	@Test
	public void typingAPartialWordShowsSuggestions() {
		ElasticSearchView view = type("cl");
		assertEquals("Cloud atlas | Cloud droplets | Clouds", texts(view.findViewById(R.id.autosuggest)));
		assertTrue(view.findViewById(R.id.autosuggest_scroll).isShown());
	}

	@Test
	public void submittingShowsResultsBySectionAndShowMoreLoadsTheNextPage() {
		searchAndShowMore("cloud");
	}

	@Test
	public void aTermInQuotesIsSearchedAsTypedAndShowMoreKeepsIt() {
		// A quoted term must give the same rows as the bare word, both before and after Show more.
		searchAndShowMore("\"cloud\"");
	}

	private void searchAndShowMore(String term) {
		ElasticSearchView view = search(term);
		assertEquals(List.of("ALL", "Clouds", "Cloud atlas pages added | 06/01/2024", "Rain", "Show more",
				"NEWS", "Cloud atlas pages added | 06/01/2024", "Rain radar coming soon | 07/01/2024"), rows(view));
		click(view, "Show more");
		idle();
		assertEquals(List.of("ALL", "Clouds", "Cloud atlas pages added | 06/01/2024", "Rain", "Rain radar coming soon | 07/01/2024",
				"NEWS", "Cloud atlas pages added | 06/01/2024", "Rain radar coming soon | 07/01/2024"), rows(view));
	}

	@Test
	public void resultTapJumpsToItsPageAndPostsSelectItem() throws Exception {
		ElasticSearchView view = search("crystals");
		// The observer is added after the search, so only messages from the tap are counted.
		NotificationCenter.addObserver(this, "search.select_item", "onSelect");
		click(view, "Clouds");
		idle();
		assertTrue(shownHtml(), shownHtml().contains("Clouds are water droplets"));
		assertEquals(1, selected.size());
		assertEquals("Clouds", selected.get(0).extra.get("title"));
		assertEquals("http://127.0.0.1:8731/pages/clouds.html", selected.get(0).extra.get("url"));
	}

	@Test
	public void noMatchShowsTheEmptyState() {
		ElasticSearchView view = search("tornado");
		assertEquals("No Search Results", texts(view.findViewById(R.id.error)));
		assertEquals(List.of(), rows(view));
	}

	@Test
	public void searchWithTheServerDownShowsTheError() throws Exception {
		ElasticSearchView view = type("clouds");
		// The server is stopped after typing, so only the submit finds it down. The finally block
		// restarts it for later tests.
		ContentServer.stop();
		try {
			submit();
			assertEquals("No internet connection", texts(view.findViewById(R.id.error)));
		} finally {
			ContentServer.start();
		}
	}
}
