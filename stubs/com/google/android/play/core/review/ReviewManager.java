/*
 * Stands in for ReviewManager of Play's in-app review library, which needs the Play Store: a review flow here is
 * granted at once and completes without showing a review card, as Play does when it declines to show one.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
	/**
	 * Always succeeds in this stub, while Play's request can fail, for one when the Play Store is
	 * missing.
	 */
	public Task<ReviewInfo> requestReviewFlow() {
		return new Task<>(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new Task<>(null);
	}
}
