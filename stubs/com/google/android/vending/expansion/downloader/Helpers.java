/*
 * Stands in for the Play APK expansion downloader library (com.google.android.vending.expansion.downloader),
 * which has no artifact: the name and place of the app's expansion (OBB) files.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
	/** "main.<versionCode>.<package>.obb", or "patch...." for the patch file. */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** The path of the expansion file named fileName, in the shared storage's Android/obb/<package> folder. */
	public static String generateSaveFileName(Context c, String fileName) {
		return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + c.getPackageName() + File.separator + fileName).getPath();
	}
}
