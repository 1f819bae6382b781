package com.ralnotor.troposphere.utils.iab;

/** Base64 as the in-app billing and auth code use it. */
public class Base64 {

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}

	/** The URL- and file-safe alphabet ("-", "_"), on one line; pad adds the trailing "=". */
	public static String encodeWebSafe(byte[] source, boolean pad) {
		return android.util.Base64.encodeToString(source, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP
				| (pad ? 0 : android.util.Base64.NO_PADDING));
	}
}
