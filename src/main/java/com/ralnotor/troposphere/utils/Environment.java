package com.ralnotor.troposphere.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActionHandler;

import java.util.Map;

import org.jsonmap.JSONObject;

/**
 * The app's state as pages, gaters and templates see it ("env"). Its "persist" object is kept across restarts;
 * as action handler "env" it answers "get" with itself as JSON.
 */
public class Environment extends JSONObject implements ActionHandler {
	public static Environment env;
	private static final String PERSIST = "persist", FIRST_RUN = "first_run", INTERNET = "internet_available";
	private final SharedPreferences prefs = BaseApp.getInstance().getSharedPreferences("environment", Context.MODE_PRIVATE);

	private Environment() {
		if (!prefs.contains(FIRST_RUN)) prefs.edit().putLong(FIRST_RUN, System.currentTimeMillis()).apply();
		put(FIRST_RUN, prefs.getLong(FIRST_RUN, 0));
		put(PERSIST, new JSONObject(prefs.getString(PERSIST, "{}")));
	}

	public static synchronized Environment getInstance() {
		if (env == null) env = new Environment();
		return env;
	}

	@Override
	public void handleAction(String action, JSONObject params, Object data, NavigationManager.ActionRequestListener listener) {
		Utils.notifyAsyncListener(listener, "get".equals(action)
				? new CacheResponse(action, getBytes(), 200, "application/json") : CacheResponse.NOT_FOUND);
	}

	public boolean isInternetAvailable() {
		if (!containsKey(INTERNET)) refreshInternetState();
		return optBoolean(INTERNET);
	}

	public void refreshInternetState() {
		NetworkInfo info = ((ConnectivityManager) BaseApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		put(INTERNET, info != null && info.isConnected());
	}

	public void persist(String json) {
		persist(new JSONObject(json));
	}

	public void persist(String key, Object value) {
		persist(new JSONObject(key, value));
	}

	/** Merges json into "persist" (objects key by key) and saves it. */
	public synchronized void persist(JSONObject json) {
		JSONObject persist = optJSONObject(PERSIST);
		merge(persist, json);
		prefs.edit().putString(PERSIST, persist.toString()).apply();
	}

	private static void merge(JSONObject dst, JSONObject src) {
		for (Map.Entry<String, Object> e : src.entrySet()) {
			Object old = dst.get(e.getKey());
			if (old instanceof JSONObject && e.getValue() instanceof JSONObject) merge((JSONObject) old, (JSONObject) e.getValue());
			else dst.put(e.getKey(), e.getValue());
		}
	}

	public boolean criteriaMet(JSONObject criteria) {
		return criteriaMet(criteria, null);
	}

	/**
	 * Criteria are {"path": expected, ...}, all of which must hold. A path is dotted as search() takes it
	 * ("persist.color_scheme", "meta.gating_level") and is looked up in the context, or, where the context has no
	 * value there, in the env. The value found must equal the expected one compared as JSON text (so 1 matches 1L,
	 * and null matches a missing value).
	 */
	public boolean criteriaMet(JSONObject criteria, JSONObject context) {
		for (Map.Entry<String, Object> e : criteria.entrySet()) {
			Object value = context == null ? null : context.search(e.getKey());
			if (value == null) value = search(e.getKey());
			if (!String.valueOf(e.getValue()).equals(String.valueOf(value))) return false;
		}
		return true;
	}

	/** Copies every env value into dst, e.g. to render templates with them. */
	public void copyTo(JSONObject dst) {
		dst.putAll(this);
	}
}
