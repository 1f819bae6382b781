/*
 * Stands in for the ServerStore's purchase-licence server (the config's api_url, http://127.0.0.1:8731/store):
 * /v1/android/purchases/verify and /v1/android/products/query. It holds no licence and no signing key, so it
 * refuses every request with 403 and the error body the app reads (detail.message, detail.msg), keeping each
 * request (path and body) in received.
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StoreHandler implements HttpHandler {
	private static final String REFUSAL = "This store is not licensed to sell or verify purchases";

	/** The requests received, oldest first, as "path body". */
	public static final List<String> received = new CopyOnWriteArrayList<>();

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			received.add(ex.getRequestURI().getPath() + " "
					+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] answer = ("{\"detail\": {\"message\": \"" + REFUSAL + "\", \"msg\": \"" + REFUSAL + "\"}}")
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(403, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		}
	}
}
