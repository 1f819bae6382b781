/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Builds the cache entry for a response from its headers: times in seconds (serverDate from Date, ttl from
 * max-age or Expires), validators, revalidation; for a 304 the cached entry's headers, validators and data are
 * kept under the new headers. Returns null for no-store.
 */
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpHeaderParser {
	private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");

	public static Cache.Entry parseCacheHeaders(NetworkResponse response, Cache.Entry entry) {
		final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		if (entry != null && entry.responseHeaders != null) headers.putAll(entry.responseHeaders);
		headers.putAll(response.headers);
		if (entry != null && entry.etag != null && !headers.containsKey("ETag")) headers.put("ETag", entry.etag);
		if (entry != null && entry.lastModified != null && !headers.containsKey("Last-Modified")) {
			headers.put("Last-Modified", entry.lastModified);
		}
		final String cacheControl = headers.containsKey("Cache-Control") ? headers.get("Cache-Control").toLowerCase() : "";
		if (cacheControl.contains("no-store")) return null;

		final Cache.Entry out = new Cache.Entry();
		out.data = response.data != null || entry == null ? response.data : entry.data;
		out.etag = headers.get("ETag");
		out.lastModified = headers.get("Last-Modified");
		out.serverDate = parseDate(headers.get("Date"), System.currentTimeMillis() / 1000);
		final Matcher maxAge = MAX_AGE.matcher(cacheControl);
		if (maxAge.find()) out.ttl = Long.parseLong(maxAge.group(1));
		else if (headers.get("Expires") != null) out.ttl = Math.max(0, parseDate(headers.get("Expires"), 0) - out.serverDate);
		final String pragma = headers.get("Pragma");
		out.strictRevalidate = cacheControl.contains("no-cache") || cacheControl.contains("must-revalidate")
				|| (pragma != null && pragma.toLowerCase().contains("no-cache"));
		if (cacheControl.contains("no-cache")) out.ttl = 0;
		out.allow304 = entry != null && entry.allow304;
		out.responseHeaders = headers;
		return out;
	}

	/** An HTTP date in unix seconds, fallback if absent or unreadable. */
	private static long parseDate(String date, long fallback) {
		if (date == null) return fallback;
		final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(date).getTime() / 1000;
		} catch (ParseException x) {
			return fallback;
		}
	}
}
