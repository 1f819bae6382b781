/*
 * Each persistent cookie is one preference string keyed by domain, path and name. Its three lines
 * hold the expiry millis, the request URI and the rebuilt Set-Cookie value. add turns an
 * HttpCookie back into a Set-Cookie header for the CookieManager, then stores or erases the
 * preference entry according to max-age. get parses the CookieManager's header into cookies, and
 * remove re-adds the cookie with max-age 0. Every public method locks on the store.
 */
package com.ralnotor.troposphere.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The cookie store of HttpURLConnection, shared with the WebView: cookies received over HTTP are handed to the
 * WebView CookieManager and requests send what the CookieManager holds for their URL, so both see the same
 * cookies. Cookies with an expiry are also kept in preferences and given back to the CookieManager on the next launch.
 */
public class PersistentCookieStore implements CookieStore {
	private final CookieManager cookieManager;
	private final SharedPreferences prefs;
	private final SimpleDateFormat expiresFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

	public PersistentCookieStore(Context context, CookieManager cookieManager) {
		this.cookieManager = cookieManager;
		expiresFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			final String[] stored = ((String) entry.getValue()).split("\n", 3); // expiry ms, url, Set-Cookie value
			if (Long.parseLong(stored[0]) > System.currentTimeMillis()) {
				cookieManager.setCookie(stored[1], stored[2]);
			} else {
				// Expired entries are removed in a single edit, applied once after the loop.
				editor.remove(entry.getKey());
			}
		}
		editor.apply();
	}

	private static String key(HttpCookie cookie) {
		// A cookie with the same domain, path and name overwrites the stored entry; a null domain
		// or path appears as the text null.
		return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
	}

	@Override
	public synchronized void add(URI uri, HttpCookie cookie) {
		final long maxAge = cookie.getMaxAge();
		// Example: max-age 3600 at time T gives T plus 3,600,000 ms. For a session cookie (max-age
		// -1) the value goes unused.
		final long expires = System.currentTimeMillis() + maxAge * 1000;
		final StringBuilder value = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
		// Domain is written only when it differs from the request host, so a cookie for that host
		// stays host-only.
		if (cookie.getDomain() != null && !cookie.getDomain().equalsIgnoreCase(uri.getHost())) value.append("; Domain=").append(cookie.getDomain());
		if (cookie.getPath() != null) value.append("; Path=").append(cookie.getPath());
		// Max-age 0 writes an Expires of the current second, so the CookieManager drops the
		// cookie; remove relies on this.
		if (maxAge >= 0) value.append("; Expires=").append(expiresFormat.format(new Date(expires)));
		if (cookie.getSecure()) value.append("; Secure");
		if (cookie.isHttpOnly()) value.append("; HttpOnly");
		cookieManager.setCookie(uri.toString(), value.toString());

		if (maxAge > 0) {
			prefs.edit().putString(key(cookie), expires + "\n" + uri + "\n" + value).apply();
		} else {
			prefs.edit().remove(key(cookie)).apply();
		}
	}

	@Override
	public synchronized List<HttpCookie> get(URI uri) {
		final List<HttpCookie> out = new ArrayList<HttpCookie>();
		final String cookies = cookieManager.getCookie(uri.toString());
		if (cookies == null) return out;
		for (String pair : cookies.split(";")) {
			final int eq = pair.indexOf('=');
			try {
				// A pair without = gets an empty name, which HttpCookie rejects, so the catch
				// skips it. For example, "a=1; b" yields only a. Values keep any later = signs.
				final HttpCookie cookie = new HttpCookie(pair.substring(0, Math.max(eq, 0)).trim(), eq < 0 ? "" : pair.substring(eq + 1).trim());
				cookie.setVersion(0);
				cookie.setPath("/"); // the CookieManager has matched the path already
				out.add(cookie);
			} catch (IllegalArgumentException e) { // a name HttpCookie doesn't accept
			}
		}
		return out;
	}

	@Override
	public synchronized List<HttpCookie> getCookies() {
		final List<HttpCookie> out = new ArrayList<HttpCookie>();
		// Covers only URIs that have a stored entry, though each URI includes the session cookies
		// the CookieManager holds for it.
		for (URI uri : getURIs()) out.addAll(get(uri));
		return out;
	}

	@Override
	public synchronized List<URI> getURIs() {
		final List<URI> out = new ArrayList<URI>();
		for (Object stored : prefs.getAll().values()) {
			final URI uri = URI.create(((String) stored).split("\n", 3)[1]);
			if (!out.contains(uri)) out.add(uri);
		}
		return out;
	}

	@Override
	public synchronized boolean remove(URI uri, HttpCookie cookie) {
		// Read before the expiring add erases the entry, so a session-only cookie reports false.
		final boolean out = prefs.contains(key(cookie));
		final HttpCookie expired = (HttpCookie) cookie.clone();
		expired.setMaxAge(0);
		add(uri, expired);
		return out;
	}

	@Override
	public synchronized boolean removeAll() {
		cookieManager.removeAllCookies(null);
		prefs.edit().clear().apply();
		return true;
	}
}
