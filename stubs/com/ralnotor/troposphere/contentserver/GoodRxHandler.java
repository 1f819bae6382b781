/*
 * Stands in for the GoodRx drug price service (the config's GoodRx prices_url, http://127.0.0.1:8731/goodrx/prices).
 * GET ?name=<drug> answers from the price list goodrx-prices.json kept beside this file: the drug's details with its
 * pharmacy prices sorted from the lowest, the lowest price and its pharmacy; a drug not on the list gets 404.
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class GoodRxHandler implements HttpHandler {
	private static final Path PRICES = Path.of("stubs/com/ralnotor/troposphere/contentserver/goodrx-prices.json");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String name = null, query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("name=")) name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8).trim();
			}
			JSONObject drug = name == null ? null
					: new JSONObject(Files.readAllBytes(PRICES)).optJSONObject(name.toLowerCase(Locale.ROOT));
			JSONObject answer;
			if (drug == null) {
				answer = new JSONObject("success", false, "drug_name", name, "error", "No prices found for " + name);
			} else {
				List<JSONObject> prices = drug.getJSONArray("prices").toJSONList();
				prices.sort(Comparator.comparingDouble(p -> ((Number) p.get("price")).doubleValue()));
				drug.put("drug_name", name);
				drug.put("prices", new JSONArray(prices));
				drug.put("lowest_price", prices.get(0).get("price"));
				drug.put("lowest_pharmacy", prices.get(0).get("pharmacy"));
				answer = new JSONObject("success", true, "data", drug);
			}
			byte[] body = answer.getBytes();
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(drug == null ? 404 : 200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
