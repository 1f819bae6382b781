/*
 * Stands in for the update server of background content updates (the BackgroundUpdate controller's version_urls):
 * /updates/content.json, the version JSON {name, current_version, changesets: {"<from>": {version, url, size}}} of
 * the app's "content" database, and /updates/content_<from>.bson, the changeset from a version to the next: a stream
 * of BSON documents {url (relative to the site root), value (binary), headers ("Name: value" lines; null: delete the
 * entry), statusCode}, written from the content kept beside this file. Version 1 is what the app bundles (content/);
 * updates/<version>/ holds the files (by site path) that a later version changes or adds, updates/<version>.deleted
 * the paths it deletes, one a line.
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.bson.BsonBinary;
import org.bson.BsonBinaryWriter;
import org.bson.io.BasicOutputBuffer;
import org.jsonmap.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class UpdateHandler implements HttpHandler {
	private static final Path UPDATES = Path.of("stubs/com/ralnotor/troposphere/contentserver/updates");
	private static final String DB = "content";
	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

	/** The newest version the server has published (by default all it holds); later ones are held back. */
	public static volatile int published = Integer.MAX_VALUE;

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String name = ex.getRequestURI().getPath().substring("/updates/".length());
			TreeSet<Integer> versions = versions();
			byte[] body;
			if (name.equals(DB + ".json")) {
				JSONObject changesets = new JSONObject();
				for (int v : versions) {
					changesets.put(Integer.toString(v - 1),
							new JSONObject("version", v, "url", DB + "_" + (v - 1) + ".bson", "size", changeset(v).length));
				}
				body = new JSONObject("name", DB, "current_version", versions.isEmpty() ? 1 : versions.last(),
						"changesets", changesets).toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json");
			} else if (name.matches(DB + "_\\d+\\.bson")
					&& versions.contains(Integer.parseInt(name.replaceAll("\\D", "")) + 1)) {
				body = changeset(Integer.parseInt(name.replaceAll("\\D", "")) + 1);
				ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			} else {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** The published versions after 1 that the updates folder holds. */
	private static TreeSet<Integer> versions() throws IOException {
		TreeSet<Integer> out = new TreeSet<>();
		try (Stream<Path> s = Files.list(UPDATES)) {
			for (Path p : s.collect(Collectors.toList())) {
				int v = Integer.parseInt(p.getFileName().toString().replace(".deleted", ""));
				if (v <= published) out.add(v);
			}
		}
		return out;
	}

	/** The records of the changes that make the given version. */
	private static byte[] changeset(int version) throws IOException {
		BasicOutputBuffer buffer = new BasicOutputBuffer();
		BsonBinaryWriter writer = new BsonBinaryWriter(buffer);
		Path dir = UPDATES.resolve(Integer.toString(version));
		if (Files.isDirectory(dir)) {
			List<Path> files;
			try (Stream<Path> s = Files.walk(dir)) {
				files = s.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path f : files) {
				String path = dir.relativize(f).toString().replace('\\', '/');
				writer.writeStartDocument();
				writer.writeString("url", path);
				writer.writeBinaryData("value", new BsonBinary(Files.readAllBytes(f)));
				// stays fresh: the updates, not revalidation with the content server, keep it current
				writer.writeString("headers", "Content-Type: " + contentType(path) + "\nDate: "
						+ HTTP_DATE.format(Instant.now()) + "\nCache-Control: max-age=31536000");
				writer.writeInt32("statusCode", 200);
				writer.writeEndDocument();
			}
		}
		Path deleted = UPDATES.resolve(version + ".deleted");
		if (Files.exists(deleted)) {
			for (String path : Files.readAllLines(deleted)) {
				if (path.isBlank()) continue;
				writer.writeStartDocument();
				writer.writeString("url", path.trim());
				writer.writeNull("headers");
				writer.writeEndDocument();
			}
		}
		return buffer.toByteArray();
	}

	/** As the content server types its files: by extension, from content/.types. */
	private static String contentType(String path) throws IOException {
		String ext = path.substring(path.lastIndexOf('.') + 1);
		for (String line : Files.readAllLines(Path.of("content", ".types"))) {
			String[] kv = line.trim().split("\\s+", 2);
			if (kv[0].equals(ext) && kv.length == 2) return kv[1];
		}
		return "application/octet-stream";
	}
}
