package com.ralnotor.troposphere.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.BackgroundUpdateView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class DrawerMenuTest extends AppTestBase {
	private DrawerLayout drawer() { return activity.findViewById(R.id.drawer_layout); }

	private NavigationView menu() { return activity.findViewById(R.id.navigation_view); }

	private void openDrawer() {
		// The home item is the drawer toggle.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		slide();
	}

	private void slide() {
		for (int i = 0; i < 30; i++) { // the slide animation (nothing draws here, so run its frames by hand)
			// 30 frames of 20 ms, 600 ms in all, long enough for the slide to end.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			drawer().computeScroll();
		}
		settle();
	}

	private void action(String action, String params) {
		// The params JSON is URL-encoded; null sends the action with no query at all.
		open("action://basementmenu/" + action + (params == null ? "" : "?params=" + Uri.encode(params)));
	}

	@Test
	public void toggleOpensDrawerWithItemsHeaderAndFooter() {
		launch(null);
		openDrawer();
		assertTrue(drawer().isDrawerOpen(GravityCompat.START));
		String texts = shownTexts();
		// shownTexts ends each label with a line break. "2" is the badge that "news" has at
		// launch.
		assertTrue(texts, texts.contains("Home\n") && texts.contains("News\n") && texts.contains("About\n") && texts.contains("2\n"));
		assertNotNull(((ImageView) menu().getHeaderView(0).findViewById(R.id.logo)).getDrawable());
		List<BackgroundUpdateView> footers = new ArrayList<>();
		collect(menu(), BackgroundUpdateView.class, footers);
		assertTrue(footers.get(0).isShown());
	}

	@Test
	public void itemTapJumpsClosesAndSelects() {
		launch(null);
		openDrawer();
		// Item ids follow the configured order: 0 is Home, 1 is News, 2 is About.
		menu().getMenu().performIdentifierAction(1, 0);
		slide();
		assertFalse(drawer().isDrawerOpen(GravityCompat.START));
		assertTrue(menu().getMenu().findItem(1).isChecked());
		assertTrue(shownHtml(), shownHtml().contains("What is new"));
	}

	@Test
	public void actionsChangeTheDrawer() {
		launch(null);
		action("set_badge", "{\"name\":\"about\",\"text\":\"7\"}");
		TextView badge = menu().getMenu().findItem(2).getActionView().findViewById(R.id.badgeText);
		assertEquals("7", badge.getText().toString());
		// The footer is shown before the drawer opens, so it is laid out when the drawer is
		// checked.
		action("show_footer", null);
		openDrawer();
		// Walks from the badge up to the view whose parent is the RecyclerView, that is, the
		// drawer row.
		for (View child = badge; !(child.getParent() instanceof RecyclerView); child = (View) child.getParent()) {
			ViewGroup holder = (ViewGroup) child.getParent(); // each view that holds the badge, up to its drawer row, shows it whole
			Rect bounds = new Rect(0, 0, badge.getWidth(), badge.getHeight());
			holder.offsetDescendantRectToMyCoords(badge, bounds);
			assertTrue(bounds + " in " + holder.getWidth() + "x" + holder.getHeight(), new Rect(0, 0, holder.getWidth(), holder.getHeight()).contains(bounds));
		}
		assertTrue(shownTexts(), shownTexts().contains("This is a beta version."));
		action("hide_footer", null);
		assertFalse(shownTexts().contains("This is a beta version."));
		// This edits the live config in place; reload rebuilds the menu from it.
		Config.getAsMap().searchJSONArray("basement_menu.items").getJSONObject(0).put("label", "Start");
		action("reload", null);
		assertEquals("Start", menu().getMenu().findItem(0).getTitle().toString());
	}

	@Test
	public void footerShowsBackgroundUpdateNotifications() {
		launch(null);
		openDrawer();
		NotificationCenter.postNotification("background_update.check");
		settle();
		assertTrue(shownTexts(), shownTexts().contains("Checking for updates..."));
		// An update of 10 units with 4 downloaded.
		NotificationCenter.postNotification("background_update.download", "size", 10, "downloaded", 4);
		settle();
		assertTrue(shownTexts(), shownTexts().contains("Downloading update..."));
	}

	/** The badge on the drawer's toggle. */
	private String toggleBadge() throws ReflectiveOperationException {
		// Reads the private field by name, so renaming it breaks this test.
		java.lang.reflect.Field text = BadgeDrawerArrowDrawable.class.getDeclaredField("text");
		text.setAccessible(true);
		return (String) text.get(activity.drawerToggle.getDrawerArrowDrawable());
	}

	@Test
	public void theToggleBadgeStaysWhileAnItemHasOne() throws Exception {
		launch(null); // "news" has the badge 2, "about" (the last item) none
		action("set_badge", "{\"name\":\"about\",\"text\":\"7\"}");
		assertEquals("7", toggleBadge());
		action("set_badge", "{\"name\":\"about\"}");
		// Once about's badge is gone, the toggle falls back to the badge still on news, 2.
		assertEquals("2", toggleBadge());
	}

	@Test
	public void aDisplayMessageWithoutTextLeavesTheFooterToItsStatus() {
		launch(null);
		openDrawer();
		NotificationCenter.postNotification("basement_menu.display_message", "rich_text", "Updates are paused");
		settle();
		assertTrue(shownTexts(), shownTexts().contains("Updates are paused"));
		// A null rich_text removes the message, and the footer's own status title shows again.
		NotificationCenter.postNotification("basement_menu.display_message", "rich_text", null);
		settle();
		List<BackgroundUpdateView> footers = new ArrayList<>();
		collect(menu(), BackgroundUpdateView.class, footers);
		TextView status = footers.get(0).findViewById(R.id.title);
		assertTrue(shownTexts(), status.isShown() && status.getText().length() > 0 && !shownTexts().contains("Updates are paused"));
	}
}
