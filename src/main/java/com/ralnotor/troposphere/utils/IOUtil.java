package com.ralnotor.troposphere.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Where the app keeps the files it writes for itself or hands to other apps. */
public class IOUtil {

	/** The app's "documents" folder (in its private files), or a subfolder of it; made if missing. */
	public static File getDocumentDir(Context context, String subdir) {
		File dir = new File(context.getFilesDir(), subdir == null ? "documents" : "documents/" + subdir);
		dir.mkdirs();
		return dir;
	}

	/** A new empty file named prefix...".ext" in the documents subfolder dir. */
	public static File createTempFile(Context context, String dir, String prefix, String ext) throws IOException {
		return File.createTempFile(prefix, "." + ext, getDocumentDir(context, dir));
	}
}
