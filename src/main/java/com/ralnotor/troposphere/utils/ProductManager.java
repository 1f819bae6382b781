/*
 * Tracks subscription state per product by merging reports from several store controllers and
 * publishing the chosen one into Environment.env under "products", mirrored in shared preferences.
 * Controllers register with addStore and then push data through updateSubscription, which keeps
 * each report in info by product and controller class name and picks the first active report in
 * registration order. setEnvProduct adds formatted dates to a copy and only persists it and posts
 * notifications when it differs from what env already holds. The single instance is reset whenever
 * getInstance receives a different activity, which drops registrations and reports and reloads the
 * saved products.
 */
package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONObject;

public class ProductManager {

    private static final String TAG = "prod_manager";
    private static final String PREFERENCES_KEY = "subscription_manager";
    private static final String PRODUCTS_KEY = "products";


    /**
     * Per product, the latest subscription data from each controller, keyed by the controller's
     * simple class name.
     */
    private final JSONObject info = Utils.json();
    /**
     * Per product, the controllers in registration order; that order decides which active report
     * wins.
     */
    private final HashMap<String, ArrayList<Controller<?>>> stores = new HashMap<>();

    // singleton implementation

    private static final class InstanceHolder {
        public static final ProductManager manager = new ProductManager();
    }

    public static ProductManager getInstance(TroposphereActivity activity) {
        // Identity comparison: handing in another activity instance wipes stores and info, so
        // controllers must register again afterwards.
        if (InstanceHolder.manager.activity != activity) {
            InstanceHolder.manager.clear(activity);
        }

        return InstanceHolder.manager;
    }

    /**
     * clear Product Manager from old data and restore the saved products.
     *
     * must be invisible outside
     */
    private void clear(TroposphereActivity activity) {
        stores.clear();
        info.clear();
        this.activity = activity;
        restoreProducts();
    }

    private TroposphereActivity activity;

    private ProductManager() {
        restoreProducts();
    }

    private void restoreProducts() {
        // Replaces the env products object with the saved copy, or with an empty object when
        // nothing was stored.
        Environment.env.put(PRODUCTS_KEY, new JSONObject(prefs().getString(PRODUCTS_KEY, "{}")));
    }

    private void setEnvProduct(String productName, JSONObject sub) {

        if (sub == null) {
            sub = Utils.mapFromArray(
                    "is_active", false
            );
        }

        JSONObject originalSub = sub;
        // Works on a copy so the formatted fields added below stay out of the caller's object,
        // which is still kept for the log line.
        sub = Utils.deepCopy(sub);

        if (sub.optLong("start_date", -1) > 0) {
            // The stored value is treated as seconds and scaled by 1000 before formatting; a
            // missing or non-positive value gets no formatted field.
            sub.put("start_date_formatted", Utils.formatDate(sub.getLong("start_date") * 1000));
        }

        if (sub.optLong("end_date", -1) > 0) {
            sub.put("end_date_formatted", Utils.formatDate(sub.getLong("end_date") * 1000));
        }

        JSONObject products = Environment.env.optJSONObject(PRODUCTS_KEY);
        if (products == null) {
            products = new JSONObject();
            Environment.env.put(PRODUCTS_KEY, products);
        }

        // The annotated copy is compared, and that same copy is what setProduct stores, so
        // repeating an unchanged report posts no notifications.
        if (isNewSubDifferent(sub, products.optJSONObject(productName))) {

            setProduct(productName, sub);

            NotificationCenter.postNotification(
                    "subscription.changed",
                    "subscription", sub,
                    "product", productName,
                    "subscription_state", sub.get("subscription_state")
            );

            NotificationCenter.postNotification("background_update.begin");

            TropoLogger.i(TAG, "added new product: %s->%s, all products: %s", productName, originalSub, products);
        }
    }

    private void setProduct(String productName, JSONObject sub) {

        JSONObject products = Environment.env.optJSONObject(PRODUCTS_KEY);
        if (products == null) {
            products = new JSONObject();
            Environment.env.put(PRODUCTS_KEY, products);
        }

        products.put(productName, sub);

        // Re-reads the saved map and changes only this product, so other saved products are kept;
        // apply writes asynchronously.
        JSONObject savedProducts = new JSONObject(prefs().getString(PRODUCTS_KEY, "{}"));
        savedProducts.put(productName, sub);

        prefs().edit().putString(PRODUCTS_KEY, savedProducts.toString()).apply();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    private boolean isNewSubDifferent(JSONObject newSub, JSONObject oldSub) {

        if (oldSub == null) {
            TropoLogger.d(TAG, "different: sub2 is null");
            return true;
        }

        // Only keys of the new data are checked, so a key present only in the old data doesn't
        // count: new {is_active:false} against old {is_active:false, end_date:5} is not different.
        for (String k : newSub.keySet()) {
            Object a = newSub.get(k);
            Object b = oldSub.get(k);

            if (a == null && b == null) {
                // both missing counts as equal
            } else if (a == null || b == null) {
                TropoLogger.d(TAG, "different: %s -> %s -> %s", k, a, b);
                return true;
            } else if (!a.equals(b)) {
                TropoLogger.d(TAG, "different: %s -> %s -> %s", k, a, b);
                return true;
            }

        }

        return false;
    }

    private static SharedPreferences prefs() {
        return BaseApp.getInstance().getSharedPreferences(PREFERENCES_KEY, Context.MODE_PRIVATE);
    }

    public void addStore(Controller<?> controller, List<String> products) {

        for (String product : products) {
            // Returns at the first product whose list already holds this controller, so products
            // after it in the list are not visited.
            ArrayList<Controller<?>> arr = stores.computeIfAbsent(product, k -> new ArrayList<>());

            if (arr.contains(controller)) {
                return; // already initialized
            }

            arr.add(controller);
        }

    }


    public void updateSubscription(Controller<?> controller, String productName, JSONObject subscriptionData) {

        ArrayList<Controller<?>> controllers = stores.get(productName);

        // Reports for a product that no controller registered are dropped without touching env.
        if (controllers == null) {
            return;
        }

        JSONObject productInfo = info.optJSONObject(productName);
        if (productInfo == null) {
            productInfo = new JSONObject();
            info.put(productName, productInfo);
        }

        productInfo.put(controller.getClass().getSimpleName(), subscriptionData);

        // Example: with controllers A then B registered, if A now reports inactive and B earlier
        // reported active, B's data is published.
        for (Controller<?> c : controllers) {
            JSONObject subUpdated = productInfo.optJSONObject(c.getClass().getSimpleName());
            if (subUpdated == null) {
                continue;
            }

            if (!subUpdated.optBoolean("is_active", false)) {
                continue;
            }

            setEnvProduct(productName, subUpdated);
            return;
        }

        // No controller has active data, so the incoming report is published as it is.
        setEnvProduct(productName, subscriptionData);
    }

    public String getServerStoreSubscriptionToken(String productName) {

        ArrayList<Controller<?>> controllers = stores.get(productName);

        if (controllers == null) {
            return null;
        }

        JSONObject productInfo = info.optJSONObject(productName);
        if (productInfo == null) {
            return null;
        }

        // The first controller whose data is active and carries a token wins; inactive data is
        // skipped even if it has a token.
        for (Controller<?> controller : controllers) {

            JSONObject subscriptionData = productInfo.optJSONObject(controller.getClass().getSimpleName());

            if (subscriptionData == null) {
                continue;
            }

            boolean isActive = subscriptionData.optBoolean("is_active", false);
            String token = subscriptionData.optString("server_store_subscription_token", null);
            if (token != null && isActive) {
                return token;
            }
        }

        return null;
    }

}
