import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Turns the content folder into what the app reads (run by the Maven build before aapt):
 * java tools/BuildContent.java CONTENT_DIR ASSETS_DIR SERVER_DIR BASE_URL
 * - ASSETS_DIR/tropo.android.der and the config blob (content/config.json, signed with a key pair made here, whose
 *   private key is never stored, and encrypted as utils/Config.decodeData expects), also written to
 *   SERVER_DIR/config/troposphere for the content server;
 * - ASSETS_DIR/defines.json {"url": BASE_URL + "config/troposphere"}, the config URL of a debuggable app;
 * - ASSETS_DIR/database/webcache_{urls,meta,data}.bin (FAST vectors, see cache/BundleCache) holding the config blob
 *   and every other file of the content folder (not config.json, not dotfiles) under BASE_URL + its path, and
 *   database/project_info.json.
 */
public class BuildContent {
	// must match Utils.getShortName() + Utils.getProjectVersion() (utils/Config.decrypt)
	static final String CONFIG_SECRET = "troposphere" + "2.2" + "CONFIG_KEY_SECRET_PLACEHOLDER";
	static final String CONFIG_PATH = "config/troposphere";

	public static void main(String[] args) throws Exception {
		Path content = Path.of(args[0]), assets = Path.of(args[1]), server = Path.of(args[2]);
		String base = args[3];
		Map<String, String> types = readTypes(content.resolve(".types"));

		byte[] config = Files.readAllBytes(content.resolve("config.json"));
		KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair(); // 2048 bits
		Signature signer = Signature.getInstance("SHA512withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(config);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-512").digest(CONFIG_SECRET.getBytes(StandardCharsets.UTF_8)), 32);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		ByteArrayOutputStream blob = new ByteArrayOutputStream();
		blob.write(Arrays.copyOf("%PDF".getBytes(StandardCharsets.US_ASCII), 27)); // signature starts at byte 27
		blob.write(signer.sign());
		blob.write(iv);
		blob.write(cipher.doFinal(config));
		Path blobFile = write(server.resolve(CONFIG_PATH), blob.toByteArray());
		write(assets.resolve("tropo.android.der"), keys.getPublic().getEncoded());
		write(assets.resolve("defines.json"), ("{\"url\": \"" + base + CONFIG_PATH + "\"}\n").getBytes(StandardCharsets.UTF_8));

		// the bundled web cache: url -> file, sorted by url
		TreeMap<String, Path> files = new TreeMap<>();
		files.put(base + CONFIG_PATH, blobFile);
		List<Path> all;
		try (Stream<Path> s = Files.walk(content)) {
			all = s.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		for (Path f : all) {
			String rel = content.relativize(f).toString().replace('\\', '/');
			if (rel.equals("config.json") || rel.startsWith(".") || rel.contains("/.")) continue;
			files.put(base + rel, f);
		}
		int date = (int) (System.currentTimeMillis() / 1000);
		List<byte[]> urls = new ArrayList<>(), meta = new ArrayList<>(), data = new ArrayList<>();
		for (Map.Entry<String, Path> e : files.entrySet()) {
			byte[] body = Files.readAllBytes(e.getValue());
			String headers = "Content-Type: " + contentType(types, e.getValue()) + "\nETag: " + etag(body)
					+ "\nLast-Modified: " + lastModified(e.getValue());
			urls.add(e.getKey().getBytes(StandardCharsets.UTF_8));
			data.add(body);
			ByteArrayOutputStream m = new ByteArrayOutputStream();
			varintField(m, 1, 200);       // status_code
			varintField(m, 2, date);      // date
			varintField(m, 3, 0);         // flags: not strict, data in the bundle
			byte[] h = headers.getBytes(StandardCharsets.UTF_8);
			varint(m, 4 << 3 | 2);        // headers
			varint(m, h.length);
			m.write(h);
			varintField(m, 5, 0);         // freshness_lifetime: revalidated with the content server when online
			meta.add(m.toByteArray());
		}
		Path db = assets.resolve("database");
		write(db.resolve("webcache_urls.bin"), fastVector(urls));
		write(db.resolve("webcache_meta.bin"), fastVector(meta));
		write(db.resolve("webcache_data.bin"), fastVector(data));
		write(db.resolve("project_info.json"), "{\"db_versions\": {\"content\": 1}}\n".getBytes(StandardCharsets.UTF_8));
		System.out.println("BuildContent: " + files.size() + " entries, config at " + base + CONFIG_PATH);
	}

	// Content-Type, ETag and Last-Modified are computed the same way by the content server
	static Map<String, String> readTypes(Path file) throws IOException {
		Map<String, String> types = new HashMap<>();
		for (String line : Files.readAllLines(file)) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] kv = line.split("\\s+", 2);
			types.put(kv[0], kv[1]);
		}
		return types;
	}

	static String contentType(Map<String, String> types, Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return types.getOrDefault(dot < 0 ? "" : name.substring(dot + 1), "application/octet-stream");
	}

	static String etag(byte[] body) throws Exception {
		byte[] d = MessageDigest.getInstance("SHA-256").digest(body);
		StringBuilder sb = new StringBuilder("\"");
		for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i]));
		return sb.append('"').toString();
	}

	static String lastModified(Path file) throws IOException {
		return DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC)
				.format(Files.getLastModifiedTime(file).toInstant());
	}

	/** "FAST", int32 length, int32 count N, N+1 int32 absolute offsets, entries (all big-endian). */
	static byte[] fastVector(List<byte[]> entries) throws IOException {
		int header = 12 + 4 * (entries.size() + 1), length = header;
		for (byte[] e : entries) length += e.length;
		ByteArrayOutputStream out = new ByteArrayOutputStream(length);
		out.write("FAST".getBytes(StandardCharsets.US_ASCII));
		int32(out, length);
		int32(out, entries.size());
		int off = header;
		int32(out, off);
		for (byte[] e : entries) int32(out, off += e.length);
		for (byte[] e : entries) out.write(e);
		return out.toByteArray();
	}

	static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	static void varintField(ByteArrayOutputStream out, int field, int v) {
		varint(out, field << 3);
		varint(out, v);
	}

	static void varint(ByteArrayOutputStream out, int v) {
		while ((v & ~0x7F) != 0) {
			out.write((v & 0x7F) | 0x80);
			v >>>= 7;
		}
		out.write(v);
	}

	static Path write(Path file, byte[] bytes) throws IOException {
		Files.createDirectories(file.getParent());
		return Files.write(file, bytes);
	}
}
