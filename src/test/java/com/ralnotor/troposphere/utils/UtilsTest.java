package com.ralnotor.troposphere.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import androidx.exifinterface.media.ExifInterface;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.utils.logging.FileDownloaderKt;

import org.jsonmap.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	@Test
	public void configPathsWithIndexesAndTrailingDot() {
		// Two controllers, so index 1 is the last one; only the second has a lang object.
		Config.mock(new JSONObject("{\"controllers\": [{\"class_name\": \"Html\"}, {\"class_name\": \"HUD\", \"lang\": {\"ok\": \"OK\"}}]}"));
		assertEquals("HUD", Config.getString("controllers[1].class_name"));
		// A trailing dot after an index yields the element object itself, which is then searched
		// on its own.
		assertEquals("OK", Config.getJSONObject("controllers[1].").searchString("lang.ok"));
		// An index past the end gives null, and per isError() below, no error is recorded.
		assertNull(Config.opt("controllers[2].class_name"));
		assertEquals("x", Config.opt("missing.key", "x"));
		assertFalse(Config.isError());
	}

	@Test
	public void criteriaAndPersistSurviveANewEnvironment() {
		Environment env = Environment.getInstance();
		JSONObject criteria = new JSONObject("{\"persist.plan\": \"pro\", \"meta.level\": 2}");
		// meta.level matches, but persist.plan has not been stored yet, so the criteria fail as a
		// whole.
		assertFalse(env.criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 2}}")));
		env.persist("{\"plan\": \"pro\"}");
		Environment.env = null; // as on the next start
		// A fresh instance must read back what persist() stored.
		assertTrue(Environment.getInstance().criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 2}}")));
		// Every criterion must hold: level 3 fails although the plan still matches.
		assertFalse(Environment.env.criteriaMet(criteria, new JSONObject("{\"meta\": {\"level\": 3}}")));
	}

	@Test
	public void realUrlResolvesRelativeAndParentPaths() {
		// The base directory is /a/x/; ".." climbs to /a/, giving /a/b/c.html.
		assertEquals("http://h/a/b/c.html", Utils.realUrl("../b/c.html", "http://h/a/x/y.html"));
		assertEquals("http://h/a/x/z.html", Utils.realUrl("z.html", "http://h/a/x/y.html"));
		// An absolute URL ignores the base.
		assertEquals("http://o/p", Utils.realUrl("http://o/p", "http://h/a/"));
	}

	@Test
	public void pooledBuilderTakesAWholeArrayAndItsTail() {
		ReusableStringBuilder builder = ReusableStringBuilder.getBuilder();
		char[] chars = "heat advisory".toCharArray();
		// The last two arguments are offset and length: offset 5 plus length 8 is the 13-char tail
		// "advisory".
		builder.append(chars, 0, chars.length).append(',').append(chars, 5, 8);
		assertEquals("heat advisory,advisory", builder.toString());
		builder.release();
	}

	@Test
	public void photoTakenSidewaysIsScaledAndTurned() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File photo = new File(context.getFilesDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A landscape 250x125 image; the EXIF tag below says it must be turned upright.
			Bitmap.createBitmap(250, 125, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		// Turned 90 degrees it is 125x250; fitting 100x100 scales by 0.4 to 50x100.
		BitmapFactory.Options size = BitmapDecodingKt.decodeSize(new PhotoScaler(context).scalePhoto(photo, 100, 100, false));
		assertEquals("50x100", size.outWidth + "x" + size.outHeight);
	}

	@Test
	public void downloadEndsWithItsOwnCompletionOnly() {
		TroposphereActivity activity = Robolectric.buildActivity(TroposphereActivity.class).get();
		List<String> done = new ArrayList<>();
		// An unrelated download is enqueued first so its id comes just before the one downloadFile
		// gets.
		long other = activity.getSystemService(DownloadManager.class).enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1:8731/pages/about.html")));
		FileDownloaderKt.downloadFile(activity, "http://127.0.0.1:8731/pages/nav_doc.pdf", null, false, () -> {
			done.add("nav_doc.pdf");
			return Unit.INSTANCE;
		});
		long own = other + 1; // download ids count up
		// A completion for another id must not end this download.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
		// Runs the queued broadcast delivery on the main looper before asserting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(), done);
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, own));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("nav_doc.pdf"), done);
	}
}
