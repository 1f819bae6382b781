package com.ralnotor.troposphere.actionbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.actionbar.interfaces.SearchBar;
import com.ralnotor.troposphere.actionbar.searchbar.SearchBarView;
import com.ralnotor.troposphere.actionbar.searchbar.TallSearchBar;
import com.ralnotor.troposphere.actionbar.searchbar.WideSearchBar;
import com.ralnotor.troposphere.actionbar.sectionfilter.SectionFilterDialog;
import com.ralnotor.troposphere.utils.BindingAdapters;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.SearchManager;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BadgeButton;
import com.ralnotor.troposphere.views.HtmlView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The action bar of issue 9: title and buttons from the config and page metadata, its actions, search bars, section filter. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActionBarTest extends AppTestBase {
	private static final String PAGES = "http://127.0.0.1:8731/pages/";
	private static final String SEARCH = "action://actionbar/search", NEWS = PAGES + "news.html", ABOUT = PAGES + "about.html";

	@Test
	public void startShowsTitleAndConfiguredButtons() {
		launch(null);
		assertEquals("Troposphere", title());
		assertEquals(List.of(ABOUT), tags(R.id.left_container));
		// Tags are button URLs, listed in the order the buttons sit in their container.
		assertEquals(List.of(SEARCH, NEWS), tags(R.id.right_container));
	}

	@Test
	public void buttonTapJumpsAndPageMetadataSetsTitleAndButtonState() {
		launch(null);
		button(NEWS).performClick();
		settle();
		assertEquals("Latest news", title());
		assertEquals(List.of(SEARCH), tags(R.id.right_container)); // news.html hides its own button
	}

	@Test
	public void actionsChangeTheBar() {
		launch(null);
		action("set_title", "title", "Hello");
		assertEquals("Hello", title());
		// refresh drops the title set by set_title and shows the configured one again.
		action("refresh");
		assertEquals("Troposphere", title());
		action("hide_button", "name", "news");
		assertEquals(List.of(SEARCH), tags(R.id.right_container));
		action("show_button", "name", "news");
		assertEquals(List.of(SEARCH, NEWS), tags(R.id.right_container));
		action("set_button_state", "name", "news", "state", "image_selected_state");
		// The button's drawable is rendered and sampled, so this checks the colour of the state
		// image.
		assertEquals(Color.rgb(255, 193, 7), centerColor(button(NEWS).getDrawable()));
		action("set_button_state", "name", "news", "state", "image_normal_state");
		assertEquals(Color.WHITE, centerColor(button(NEWS).getDrawable()));
		// Goes through the page bridge to see the callback status as well as the badge.
		assertTrue(request("set_badge", "name", "news", "text", "3").startsWith("javascript:callback(200,"));
		assertEquals("3", button(NEWS).getBadge());
		action("set_search_section", "section", "news");
		assertEquals("news", bar().getSearchSection().getId());
		assertEquals("Search the news", bar().getSearchView().getHint().toString());
		// Created before the search action, so it observes the search.start that action posts.
		SearchStarts starts = new SearchStarts();
		action("search", "query", "aspirin");
		assertEquals("aspirin", bar().getSearchView().getText().toString());
		assertEquals(List.of("aspirin"), starts.terms);
	}

	@Test
	public void searchActionShowsItsHiddenButton() {
		launch(null);
		action("hide_button", "name", "search");
		assertEquals(List.of(NEWS), tags(R.id.right_container));
		action("search", "name", "search");
		assertEquals(List.of(SEARCH, NEWS), tags(R.id.right_container));
	}

	@Test
	public void eachSearchBarOpensAndHandsTypedTextToTheProvider() {
		launch(null);
		// Each page picks a search bar type; every type must end up with the same "elastic"
		// provider.
		Object[][] pages = {{"wide_search.html", WideSearchBar.class}, {"tall_search.html", TallSearchBar.class},
				{"search_bar.html", SearchBarView.class}};
		for (Object[] page : pages) {
			open(PAGES + page[0]);
			SearchBar bar = bar();
			assertEquals(page[1], bar.getClass());
			SearchManager.SearchProvider provider = SearchManager.getInstance().getProvider("elastic");
			assertNotNull(provider);
			assertSame(provider, bar.getProvider());
			bar.expand(false, true);
			// Lets the expand animation and focus change run before the bar is checked.
			idle();
			// The message names the page, since the loop checks three bars.
			assertEquals(page[0] + " opens", true, bar.getSearchView().isShown() && bar.getSearchView().hasFocus());
			SearchStarts starts = new SearchStarts();
			bar.getSearchView().setText("ibuprofen");
			bar.getSearchView().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			assertEquals(List.of("ibuprofen"), starts.terms);
			bar.getSearchView().clearFocus();
			idle();
		}
	}

	@Test
	public void sectionFilterListsSectionsAndChangesTheSection() {
		launch(PAGES + "tall_search.html");
		idle();
		List<View> views = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), View.class, views);
		// Several views can carry this id; only the shown ones are clicked.
		for (View v : views) if (v.getId() == R.id.section_filter_button && v.isShown()) v.performClick();
		idle();
		SectionFilterDialog dialog = (SectionFilterDialog) ShadowDialog.getLatestDialog();
		RecyclerView list = dialog.findViewById(R.id.section_list);
		List<String> titles = new ArrayList<>();
		// A RecyclerView only holds its laid-out rows, so the titles are of the visible rows.
		for (int i = 0; i < list.getChildCount(); i++) titles.add(texts(list.getChildAt(i)));
		assertEquals(List.of("All content", "News"), titles);
		// Row 1 is "News"; picking it sets the section, the search hint and closes the dialog.
		list.getChildAt(1).performClick();
		idle();
		assertEquals("news", bar().getSearchSection().getId());
		assertEquals("Search the news", bar().getSearchView().getHint().toString());
		assertEquals(false, dialog.isShowing());
	}

	@Test
	public void iconBoundAgainShowsOnlyTheNewImage() {
		launch(null);
		List<Drawable> shown = new ArrayList<>();
		// Records every non-null drawable the view is given, so a late image from the first URL
		// would show up as a second entry.
		ImageView icon = new ImageView(activity) {
			@Override
			public void setImageDrawable(Drawable drawable) {
				super.setImageDrawable(drawable);
				if (drawable != null) shown.add(drawable);
			}
		};
		// as a section icon, or a recycled row, is bound to a new image before the old one has loaded
		BindingAdapters.setImageUrl(icon, "http://127.0.0.1:8731/images/ic_section_news.png", false);
		BindingAdapters.setImageUrl(icon, "http://127.0.0.1:8731/images/ic_section_all.png", false);
		idle();
		// Only the image of the second URL may arrive, and it must be the one left shown.
		assertEquals(1, shown.size());
		assertSame(shown.get(0), icon.getDrawable());
	}

	/** Observes "search.start", which the Elasticsearch provider posts when it is handed a search. */
	public static class SearchStarts {
		public final List<String> terms = new ArrayList<>();

		SearchStarts() {
			NotificationCenter.removeObserver(this);
			try {
				// The observer method is looked up by name, so renaming onSearch makes this throw;
				// that is turned into a test failure.
				NotificationCenter.addObserver(this, "search.start", "onSearch");
			} catch (NoSuchMethodException e) {
				throw new AssertionError(e);
			}
		}

		public void onSearch(NotificationCenter.AppMessage message) {
			terms.add((String) message.extra.get("term"));
		}
	}

	private ActionBarController controller() {
		// The controller is the action handler registered under "actionbar".
		return (ActionBarController) nav().getActionHandler("actionbar");
	}

	private SearchBar bar() {
		return controller().getSearchBarState().get();
	}

	private void action(String name, Object... params) {
		// Action URLs are opened like pages, then the looper runs so the bar reflects the action.
		open(Utils.createActionUrl("actionbar", name, params));
		idle();
	}

	/** Calls an action through the page's Tropo bridge; returns the JavaScript callback the page got. */
	private String request(String name, Object... params) {
		HtmlView page = page();
		// "callback" is the JavaScript function the result is passed to, so the returned string
		// starts with "javascript:callback(".
		page.tropoRequest(Utils.createActionUrl("actionbar", name, params), "callback");
		idle();
		return lastJs(page);
	}

	/** Runs the main looper with its clock moving, for posted delays and animations. */
	private void idle() {
		// Advances the looper clock by 2 s, running everything posted for that span, then settles.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		settle();
	}

	private String title() {
		return ((TextView) activity.findViewById(R.id.title)).getText().toString();
	}

	private List<Object> tags(int container) {
		List<Object> tags = new ArrayList<>();
		ViewGroup group = activity.findViewById(container);
		for (int i = 0; i < group.getChildCount(); i++) tags.add(group.getChildAt(i).getTag());
		return tags;
	}

	private BadgeButton button(String url) {
		List<BadgeButton> buttons = new ArrayList<>();
		collect(activity.findViewById(R.id.toolbar), BadgeButton.class, buttons);
		// Buttons are tagged with the URL they open; a missing one fails the test.
		for (BadgeButton b : buttons) if (url.equals(b.getTag())) return b;
		throw new AssertionError("no button for " + url);
	}

	private static int centerColor(Drawable drawable) {
		// The drawable is drawn at 48 x 48 so the sample point (24, 17) lands at a fixed place in
		// the image.
		Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 48, 48);
		drawable.draw(new Canvas(bitmap));
		return bitmap.getPixel(24, 17);
	}

	private static String texts(View item) {
		List<TextView> views = new ArrayList<>();
		collect(item, TextView.class, views);
		// Takes the first TextView in tree order; a row without one throws.
		return views.get(0).getText().toString();
	}
}
