package com.ralnotor.troposphere.cache;

import com.ralnotor.troposphere.BaseApp;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.logging.TropoLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The app's own data under http://localstorage/ URLs (bookmarks, recently viewed). One file per URL in the
 * app's files dir, apart from the web cache, so it persists across launches and outlives clearing the cache.
 */
public class Localstorage {
	private static final String TAG = "localstorage";

	private static File file(String url) {
		final File dir = new File(BaseApp.getInstance().getFilesDir(), "localstorage");
		dir.mkdirs();
		return new File(dir, Utils.md5(url.getBytes()));
	}

	public static synchronized byte[] get(String url) {
		try (RandomAccessFile in = new RandomAccessFile(file(url), "r")) {
			final byte[] out = new byte[(int) in.length()];
			in.readFully(out);
			return out;
		} catch (IOException e) {
			return null;
		}
	}

	public static synchronized void put(String url, byte[] data) {
		try (FileOutputStream out = new FileOutputStream(file(url))) {
			out.write(data);
		} catch (IOException e) {
			TropoLogger.e(TAG, e, "Unable to store " + url);
		}
	}

	public static synchronized void remove(String url) {
		file(url).delete();
	}
}
