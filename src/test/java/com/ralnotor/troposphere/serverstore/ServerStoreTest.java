package com.ralnotor.troposphere.serverstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.ralnotor.troposphere.AppTestBase;
import com.ralnotor.troposphere.contentserver.ContentServer;
import com.ralnotor.troposphere.contentserver.StoreHandler;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.views.HtmlView;

import org.jsonmap.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerStoreTest extends AppTestBase {
	private static final String PAYWALL = ContentServer.BASE_URL + "pages/paywall.html";
	/**
	 * Entries look like "pro_monthly:inactive".
	 */
	private final List<String> changed = new CopyOnWriteArrayList<>();

	public void onChanged(NotificationCenter.AppMessage message) {
		changed.add(message.extra.getString("product") + ":" + message.extra.get("subscription_state"));
	}

	@After
	public void forget() {
		// purchases is static, so a purchase added by one test would otherwise reach the next.
		BillingClient.purchases.clear();
		NotificationCenter.removeObserver(this);
	}

	private JSONObject product(String name) {
		JSONObject products = Environment.env.optJSONObject("products");
		return products == null ? null : products.optJSONObject(name);
	}

	/** Calls a store action the way the paywall page's script does, and returns what its callback gets. */
	private String[] pageCall(String action, String params, String callback) {
		HtmlView page = page();
		page.tropoRequest("action://serverstore/" + action + "?params=" + Uri.encode(params), callback);
		settle();
		// Matches callback(status, ..., 'base64'): group 1 is the status and group 2 the Base64
		// body. The callback name goes into the pattern unquoted.
		Matcher m = Pattern.compile("javascript:" + callback + "\\((\\d+), .*, '([^']*)'\\);").matcher(lastJs(page));
		assertTrue(m.find());
		return new String[] {m.group(1), new String(Base64.decode(m.group(2), Base64.DEFAULT))};
	}

	@Test
	public void launchPublishesConfiguredProductsInactive() throws Exception {
		start(null);
		// after the activity has cleared the observers, before the app launches (as launch(null), from here on)
		NotificationCenter.addObserver(this, "subscription.changed", "onChanged");
		waitFor(() -> nav() != null && !nav().isJumping() && !webViews().isEmpty(), 60000);
		settle();
		for (String name : new String[] {"pro_monthly", "pro_yearly"}) {
			// Compares a Boolean object, so a missing is_active (null) fails as well.
			assertEquals(false, product(name).get("is_active"));
			assertTrue(changed.toString(), changed.contains(name + ":inactive"));
		}
	}

	@Test
	public void productsDetailsAnswerTheServersRefusal() {
		launch(PAYWALL);
		String[] answer = pageCall("get_products_details", "{}", "onProducts");
		assertEquals("400", answer[0]);
		assertTrue(answer[1], answer[1].contains("not licensed"));
	}

	@Test
	public void purchaseEndsUnpaid() {
		launch(PAYWALL);
		String[] answer = pageCall("do_in_app_purchase", "{\"store_product_id\": \"pro_monthly\"}", "onPurchase");
		// Any status other than 200 counts as the purchase not going through.
		assertNotEquals("200", answer[0]);
		assertEquals(false, product("pro_monthly").get("is_active"));
	}

	@Test
	public void givenPurchaseIsRefusedByTheServer() {
		launch(PAYWALL);
		BillingClient.purchases.add(new Purchase("pro_monthly", "test-token-1"));
		// received is static; clearing it makes get(0) this test's verify request.
		StoreHandler.received.clear();
		String[] answer = pageCall("verify_purchases", "{}", "onVerify");
		assertEquals("403", answer[0]);
		assertTrue(answer[1], answer[1].contains("not licensed"));
		assertTrue(StoreHandler.received.toString(), StoreHandler.received.get(0)
				.matches("/store/v1/android/purchases/verify .*\"token\": ?\"test-token-1\".*"));
		assertEquals(false, product("pro_monthly").get("is_active"));
		// A refused purchase leaves no subscription token stored on the product.
		assertFalse(product("pro_monthly").containsKey("server_store_subscription_token"));
	}
}
