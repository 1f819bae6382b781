package com.ralnotor.troposphere.drugmonograph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.annotations.NotificationMethod;
import com.ralnotor.troposphere.views.DrugMonographView;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The drug monograph screen, GoodRx prices and sharing, from the app's start. */
public class DrugMonographTest extends AppTestBase {
	private static final String MONOGRAPHS = "http://127.0.0.1:8731/monographs/";

	/**
	 * Each call launches the app again, so a second call in one test starts from a fresh activity.
	 * It waits until exactly one monograph view has built its field rows.
	 */
	private DrugMonographView monograph(String name) {
		launch(null);
		open(MONOGRAPHS + name);
		List<DrugMonographView> views = new ArrayList<>();
		waitFor(() -> {
			views.clear();
			collect(activity.getWindow().getDecorView(), DrugMonographView.class, views);
			return views.size() == 1 && ((ViewGroup) views.get(0).findViewById(R.id.drug_items)).getChildCount() > 0;
		}, 20000);
		settle();
		return views.get(0);
	}

	/** Lets the animations and requests run their course. */
	private void pass() {
		// Ten rounds of 100 ms give one second of looper time. Settling between rounds lets work
		// posted by earlier work run too.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			settle();
		}
	}

	private TextView text(View root, String text) {
		List<TextView> views = new ArrayList<>();
		collect(root, TextView.class, views);
		// Returns the first view, in tree order, whose text matches exactly. Partial matches do
		// not count.
		for (TextView v : views) if (v.getText().toString().equals(text)) return v;
		throw new AssertionError("no " + text);
	}

	/**
	 * Takes one started intent off the queue, so each call returns the next activity in start
	 * order.
	 */
	private static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void monographShowsItsFields() {
		DrugMonographView view = monograph("lipitor.monograph");
		String texts = shownTexts();
		for (String s : new String[] {"Lipitor", "Rx", "atorvastatin calcium", "Indications", "Manufacturer", "Related Resources", "GoodRx Prices"}) {
			// The trailing newline anchors each label at the end of a shown text.
			assertTrue(texts, texts.contains(s + "\n"));
		}
		ImageView headingImage = (ImageView) ((ViewGroup) view.findViewById(R.id.drug_items)).getChildAt(0);
		assertNotNull(headingImage.getDrawable());
	}

	@Test
	public void tapExpandsAndCollapsesAField() {
		DrugMonographView view = monograph("lipitor.monograph");
		// Fields start collapsed, so their contents are not shown yet.
		assertTrue(!shownTexts().contains("Pfizer Inc."));
		text(view, "Indications").performClick();
		pass();
		assertTrue(shownTexts(), shownTexts().contains("Pfizer Inc.\n") && shownTexts().contains("LDL cholesterol"));
		text(view, "Indications").performClick();
		pass();
		assertTrue(shownTexts(), !shownTexts().contains("Pfizer Inc.") && !shownTexts().contains("LDL cholesterol"));
	}

	public static class CallObserver {
		JSONObject call;

		@NotificationMethod("monograph.call_manufacturer")
		public void onCall(NotificationCenter.AppMessage message) {
			call = message.extra;
		}
	}

	public static class FieldObserver {
		final List<String> fields = new ArrayList<>();

		@NotificationMethod(messages = {"hierarchy.expand_monograph_fields", "hierarchy.collapse_monograph_fields"})
		public void onField(NotificationCenter.AppMessage message) {
			fields.add(message.name + " " + message.extra.getString("field_label"));
		}
	}

	@Test
	public void tapsBelowTheHeadingImageAnimateTheirOwnField() {
		DrugMonographView view = monograph("lipitor.monograph"); // its fields start with a heading image
		FieldObserver observer = new FieldObserver();
		NotificationCenter.bind(observer);
		text(view, "Indications").performClick();
		pass();
		// The second tap lands on a text inside the expanded content. The expected messages show
		// that the collapse carries that text as its field_label.
		text(view, "Pfizer Inc.").performClick();
		pass();
		NotificationCenter.unbind(observer);
		assertEquals(List.of("hierarchy.expand_monograph_fields Indications", "hierarchy.collapse_monograph_fields Pfizer Inc."),
				observer.fields);
	}

	@Test
	@Config(qualifiers = "sw720dp-w1280dp-h720dp")
	public void onATabletAFieldsRightPaneKeepsTheWidthItIsMeasuredAt() {
		boolean tablet = Utils.isTablet;
		Utils.isTablet = true; // what this device's smallest width gives (Utils may have read it on an earlier phone run)
		try {
			DrugMonographView view = monograph("zyrtec.monograph");
			pass();
			ViewGroup field = (ViewGroup) text(view, "Indications").getParent();
			View right = field.getChildAt(1);
			// On a tablet the right pane's width is fixed to its measured width, and no further
			// layout is pending.
			assertEquals(right.getMeasuredWidth(), right.getLayoutParams().width);
			assertTrue(!field.isLayoutRequested());
		} finally {
			// Utils.isTablet is static, so it is restored for the tests that run after this one.
			Utils.isTablet = tablet;
		}
	}

	@Test
	public void manufacturerPhoneDialsAndPosts() {
		DrugMonographView view = monograph("lipitor.monograph");
		CallObserver observer = new CallObserver();
		NotificationCenter.bind(observer);
		view.findViewById(R.id.manufacturer_phone).performClick();
		// The observer is unbound right after the click, so the message must be posted during the
		// click itself.
		NotificationCenter.unbind(observer);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI holds only the digits, while the message keeps the formatted number.
		assertEquals("tel:8004381985", dial.getDataString());
		assertEquals("(800) 438-1985", observer.call.getString("phone_number"));
		assertEquals("Lipitor", observer.call.getString("title"));
	}

	@Test
	public void interactionsLinkJumps() {
		DrugMonographView view = monograph("zyrtec.monograph");
		View interactions = view.findViewById(R.id.interactions);
		assertTrue(interactions.isShown());
		interactions.performClick();
		settle();
		assertTrue(shownHtml(), shownHtml().contains("<h1>Drug interactions</h1>"));
	}

	@Test
	public void anExpandedFieldsAdSlotShowsThePlaceholder() {
		DrugMonographView view = monograph("zyrtec.monograph");
		text(view, "Dosage").performClick();
		pass();
		com.ralnotor.troposphere.views.AdContainer slot = view.findViewById(R.id.ad_container);
		assertEquals(1, slot.getChildCount());
		assertEquals(com.ralnotor.troposphere.utils.Utils.dp2px(250), slot.getChildAt(0).getLayoutParams().height);
		assertEquals(com.ralnotor.troposphere.utils.Utils.dp2px(300), slot.getChildAt(0).getLayoutParams().width);
	}

	@Test
	public void goodRxShowsPricesOrTheErrorTemplate() {
		DrugMonographView view = monograph("lipitor.monograph");
		text(view, "GoodRx Prices").performClick();
		pass();
		String prices = ((TextView) view.findViewById(R.id.price)).getText().toString();
		assertTrue(prices, prices.contains("Lowest price: $12.90 at Walmart") && prices.contains("Walgreens: $21.40"));

		// This relaunches the app, so the second monograph is opened from a fresh start.
		view = monograph("zyrtec.monograph");
		text(view, "GoodRx Prices").performClick();
		pass();
		prices = ((TextView) view.findViewById(R.id.price)).getText().toString();
		assertEquals("GoodRx prices are not available for Zyrtec.", prices.trim());
	}

	@Test
	public void shareFiresTheShareIntent() {
		DrugMonographView view = monograph("lipitor.monograph");
		text(view, "GoodRx Prices").performClick();
		pass();
		view.findViewById(R.id.share).performClick();
		settle();
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("https://www.goodrx.com/lipitor", send.getStringExtra(Intent.EXTRA_TEXT));

		open(MONOGRAPHS + "interactions.html");
		// The newest WebView is the page that was just opened.
		android.webkit.WebView page = webViews().get(webViews().size() - 1);
		// This calls the WebViewClient directly, as the WebView does when a link on the page is
		// tapped.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://troposphere/share?url="
				+ "http%3A%2F%2F127.0.0.1%3A8731%2Fmonographs%2Finteractions.html&title=Drug%20interactions");
		settle();
		send = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("http://127.0.0.1:8731/monographs/interactions.html", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Drug interactions", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
