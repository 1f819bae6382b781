package com.ralnotor.troposphere.utils;

import android.view.View;

/** Fades views in and out. */
public class AnimUtils {

	/** Told when a fade has ended; does nothing unless overridden. */
	public static class AnimationCallback {
		public void onAnimationEnd() {
		}
	}

	/** Shows view and fades it from transparent to opaque in ms, after delay ms. */
	public static void fadeIn(View view, int ms, int delay, AnimationCallback callback) {
		view.setAlpha(0f);
		view.setVisibility(View.VISIBLE);
		view.animate().alpha(1f).setDuration(ms).setStartDelay(delay).withEndAction(callback::onAnimationEnd);
	}

	/** Fades view out in ms, then hides it (GONE). */
	public static void fadeOut(View view, int ms, AnimationCallback callback) {
		view.animate().alpha(0f).setDuration(ms).setStartDelay(0).withEndAction(() -> {
			view.setVisibility(View.GONE);
			callback.onAnimationEnd();
		});
	}
}
