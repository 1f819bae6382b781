/*
 * Stands in for the server behind the config's Logger feedback_url (http://127.0.0.1:8731/feedback): takes the
 * multipart/form-data POST of the app's send_feedback action and keeps each form in memory (received), its parts
 * in order, answering with the number of the form and of its parts.
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedbackHandler implements HttpHandler {
	/** One part of a form: its field name, file name (null for a plain field), Content-Type and body. */
	public record Part(String name, String fileName, String contentType, byte[] body) {
		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** The forms received, oldest first. */
	public static final List<List<Part>> received = new CopyOnWriteArrayList<>();
	private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
	private static final Pattern PARAM = Pattern.compile("\\b(name|filename)=\"([^\"]*)\"");

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			Matcher m = BOUNDARY.matcher(type == null ? "" : type);
			if (!ex.getRequestMethod().equals("POST") || !m.find()) {
				ex.sendResponseHeaders(400, -1);
				return;
			}
			List<Part> form = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1),
					"--" + m.group(1));
			received.add(form);
			byte[] answer = ("{\"form\": " + received.size() + ", \"parts\": " + form.size() + "}")
					.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json");
			ex.sendResponseHeaders(200, answer.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(answer);
			}
		}
	}

	/** The parts of a multipart body (read as ISO-8859-1, one char per byte) between the delimiter lines. */
	private static List<Part> parse(String body, String delimiter) {
		List<Part> parts = new ArrayList<>();
		int pos = body.indexOf(delimiter);
		while (pos >= 0 && !body.startsWith("--", pos + delimiter.length())) {
			int headersStart = body.indexOf("\r\n", pos) + 2, headersEnd = body.indexOf("\r\n\r\n", headersStart);
			int next = body.indexOf("\r\n" + delimiter, headersEnd);
			if (headersEnd < 0 || next < 0) break;
			String name = null, fileName = null, contentType = null;
			for (String header : body.substring(headersStart, headersEnd).split("\r\n")) {
				String lower = header.toLowerCase();
				if (lower.startsWith("content-type:")) contentType = header.substring(13).trim();
				if (!lower.startsWith("content-disposition:")) continue;
				for (Matcher p = PARAM.matcher(header); p.find(); ) {
					if (p.group(1).equals("name")) name = p.group(2);
					else fileName = p.group(2);
				}
			}
			parts.add(new Part(name, fileName, contentType,
					body.substring(headersEnd + 4, next).getBytes(StandardCharsets.ISO_8859_1)));
			pos = next + 2;
		}
		return parts;
	}
}
