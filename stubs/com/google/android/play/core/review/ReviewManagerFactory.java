/* Stands in for ReviewManagerFactory of Play's in-app review library (needs the Play Store): makes a ReviewManager. */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
	public static ReviewManager create(Context context) {
		return new ReviewManager();
	}
}
