package com.ralnotor.troposphere;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.work.Configuration;

/**
 * The application: a static handle for code without a Context, and whether the TroposphereActivity is in the foreground.
 */
public class BaseApp extends Application implements Configuration.Provider {
	public static BaseApp instance;
	private volatile boolean tropoActivityInForeground;

	public static BaseApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityStarted(Activity activity) {}
			// as TroposphereActivity.isForeground(): from onResume to onStop
			@Override public void onActivityResumed(Activity activity) { if (activity instanceof TroposphereActivity) tropoActivityInForeground = true; }
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) { if (activity instanceof TroposphereActivity) tropoActivityInForeground = false; }
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {}
		});
	}

	public boolean isTropoActivityInForeground() {
		return tropoActivityInForeground;
	}

	/** WorkManager's defaults; it initializes on demand, the first time the app asks for it (local notifications). */
	@Override
	public Configuration getWorkManagerConfiguration() {
		return new Configuration.Builder().build();
	}
}
