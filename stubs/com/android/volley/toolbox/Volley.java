/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * The registry of protocol handlers, by URL scheme, that every RequestQueue consults.
 */
package com.android.volley.toolbox;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Volley {
	private static final Map<String, ProtocolHandler> sProtocolHandlers = new ConcurrentHashMap<>();

	/** Sends the requests for scheme:... to handler, replacing an earlier one. */
	public static void addProtocolHandler(String scheme, ProtocolHandler handler) {
		sProtocolHandlers.put(scheme.toLowerCase(Locale.ROOT), handler);
	}

	/** The handler registered for the scheme of url, or null. */
	public static ProtocolHandler getProtocolHandler(String url) {
		final int colon = url.indexOf(':');
		return colon <= 0 ? null : sProtocolHandlers.get(url.substring(0, colon).toLowerCase(Locale.ROOT));
	}
}
