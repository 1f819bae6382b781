/*
 * Stands in for FirebaseAnalytics of firebase-analytics, a Google service: instead of sending them, it keeps the
 * events logged, the user properties and the user id in this process's static fields, where a run can read them.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAnalytics {
	/** One logged event: its name and a copy of its parameters. */
	public static final class Event {
		public final String name;
		public final Bundle params;

		Event(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}
	}

	/** The events logged, oldest first. */
	public static final List<Event> events = new CopyOnWriteArrayList<>();
	public static final Map<String, String> userProperties = new ConcurrentHashMap<>();
	public static volatile String userId;
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void logEvent(String name, Bundle params) {
		// Keeps any event name as given, while Firebase checks names and drops an event whose name
		// it rejects.
		events.add(new Event(name, params == null ? new Bundle() : new Bundle(params)));
	}

	public void setUserProperty(String name, String value) {
		if (value == null) userProperties.remove(name);
		else userProperties.put(name, value);
	}

	public void setUserId(String id) {
		userId = id;
	}
}
