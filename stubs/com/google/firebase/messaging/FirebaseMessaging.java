/*
 * Stands in for FirebaseMessaging of firebase-messaging, which needs Google Play services: the app's registration
 * token (here made once per process, as FCM makes one per installation) and its topic subscriptions.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();
	private final String token = UUID.randomUUID().toString();
	private final Set<String> topics = ConcurrentHashMap.newKeySet();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public Task<String> getToken() {
		return new Task<>(token);
	}

	public Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return new Task<>(null);
	}
}
