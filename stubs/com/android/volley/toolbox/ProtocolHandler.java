/*
 * Stands in for the Volley fork the app was written against (no published artifact).
 * Takes over the requests whose URL scheme it was registered for with Volley.addProtocolHandler.
 */
package com.android.volley.toolbox;

import com.android.volley.Request;

public interface ProtocolHandler {
	/** Called on the main thread instead of any network access; the handler answers the request itself. */
	void handleProtocolUrl(Request<?> request);
}
