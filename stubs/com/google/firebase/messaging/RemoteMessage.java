/*
 * Stands in for RemoteMessage of firebase-messaging: a push message as delivered in a Bundle, its data as plain keys
 * and its notification (if any) under keys "gcm.notification.<field>", as FCM sends them.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private static final String NOTIFICATION = "gcm.notification.";
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {
		this.bundle = new Bundle(bundle);
	}

	/** The message's data: every key but FCM's own ("gcm.*", "google.*"). */
	public Map<String, String> getData() {
		Map<String, String> data = new HashMap<>();
		for (String key : bundle.keySet()) {
			if (!key.startsWith("gcm.") && !key.startsWith("google.")) data.put(key, String.valueOf(bundle.get(key)));
		}
		return data;
	}

	/** The notification part of the message, null for a data-only message. */
	public Notification getNotification() {
		for (String key : bundle.keySet()) {
			if (key.startsWith(NOTIFICATION)) return new Notification(bundle.getString(NOTIFICATION + "body"));
		}
		return null;
	}

	public static class Notification {
		private final String body;

		Notification(String body) {
			this.body = body;
		}

		public String getBody() {
			return body;
		}
	}
}
