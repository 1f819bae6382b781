/*
 * Stands in for the app's content/config server. Serves, on http://127.0.0.1:8731/, the files of the content folder
 * (content/, less config.json and dotfiles; Content-Type by extension from content/.types) and what the build
 * generates for it (target/content-server/: the config blob at config/troposphere), with ETag/Last-Modified and 304
 * answers to conditional requests. The app finds it through its settings (asset defines.json, the config's URLs).
 * Its other endpoints are the handlers given to addHandler(pathPrefix, handler).
 * Standalone, from the project folder: java stubs/com/ralnotor/troposphere/contentserver/ContentServer.java
 */
package com.ralnotor.troposphere.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {
	public static final int PORT = 8731;
	public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";

	private static final DateTimeFormatter HTTP_DATE =
			DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
	private static final Path CONTENT = Path.of("content").toAbsolutePath();
	private static final Path GENERATED = Path.of("target", "content-server").toAbsolutePath();
	private static final Map<String, HttpHandler> handlers = new LinkedHashMap<>();
	private static final Map<String, String> types = new HashMap<>();
	private static HttpServer server;
	private static ExecutorService executor;

	private ContentServer() {}

	public static synchronized void start() throws IOException {
		if (server != null) return;
		types.clear();
		for (String line : Files.readAllLines(CONTENT.resolve(".types"))) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] kv = line.split("\\s+", 2);
			types.put(kv[0], kv[1]);
		}
		addHandler("/feedback", new FeedbackHandler());
		addHandler("/store/", new StoreHandler());
		addHandler("/goodrx/prices", new GoodRxHandler());
		addHandler("/updates/", new UpdateHandler());
		addHandler("/elastic/", new SearchHandler());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.createContext("/", ContentServer::serveFile);
		handlers.forEach(server::createContext);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "content-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}

	public static synchronized void stop() {
		if (server == null) return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	/** Requests whose path starts with pathPrefix (the longest prefix wins) go to handler instead of the files. */
	public static synchronized void addHandler(String pathPrefix, HttpHandler handler) {
		handlers.put(pathPrefix, handler);
		if (server != null) server.createContext(pathPrefix, handler);
	}

	public static synchronized void removeHandler(String pathPrefix) {
		handlers.remove(pathPrefix);
		if (server != null) server.removeContext(pathPrefix);
	}

	private static void serveFile(HttpExchange ex) throws IOException {
		try (ex) {
			String rel = ex.getRequestURI().getPath().substring(1);
			Path file = find(rel);
			if (file == null) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file);
			long modified = Files.getLastModifiedTime(file).toMillis() / 1000;
			String etag = etag(body);
			String lastModified = HTTP_DATE.format(Instant.ofEpochSecond(modified));
			ex.getResponseHeaders().set("ETag", etag);
			ex.getResponseHeaders().set("Last-Modified", lastModified);
			if (notModified(ex, etag, modified)) {
				ex.sendResponseHeaders(304, -1);
				return;
			}
			String name = file.getFileName().toString();
			int dot = name.lastIndexOf('.');
			ex.getResponseHeaders().set("Content-Type",
					types.getOrDefault(dot < 0 ? "" : name.substring(dot + 1), "application/octet-stream"));
			boolean head = ex.getRequestMethod().equals("HEAD");
			ex.sendResponseHeaders(200, head ? -1 : body.length == 0 ? -1 : body.length);
			if (!head) {
				try (OutputStream out = ex.getResponseBody()) {
					out.write(body);
				}
			}
		}
	}

	/** The file for a URL path: content/ first (not config.json, not dotfiles), then target/content-server/. */
	private static Path find(String rel) {
		if (rel.isEmpty() || rel.equals("config.json") || rel.startsWith(".") || rel.contains("/.")) return null;
		for (Path root : new Path[] {CONTENT, GENERATED}) {
			Path file = root.resolve(rel).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file)) return file;
		}
		return null;
	}

	private static boolean notModified(HttpExchange ex, String etag, long modified) {
		String inm = ex.getRequestHeaders().getFirst("If-None-Match");
		if (inm != null) return inm.trim().equals("*") || inm.contains(etag);
		String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (ims == null) return false;
		try {
			return ZonedDateTime.parse(ims.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toEpochSecond() >= modified;
		} catch (Exception e) {
			return false;
		}
	}

	private static String etag(byte[] body) {
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
			StringBuilder sb = new StringBuilder("\"");
			for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
			return sb.append('"').toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("Content server on " + BASE_URL + " serving " + CONTENT + " and " + GENERATED);
		// the HTTP dispatcher thread keeps the JVM running; Ctrl-C stops it
	}
}
