/*
 * Stands in for FirebaseMessagingService of firebase-messaging, which needs Google Play services: the app's service
 * that Firebase Cloud Messaging starts with the action com.google.firebase.MESSAGING_EVENT for each message it
 * delivers. Here whoever delivers a push message starts the service the same way, the message as the intent's
 * extras (see RemoteMessage); the service hands it to onMessageReceived on the main thread.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getExtras() != null) {
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/** A push message arrived. */
	public void onMessageReceived(RemoteMessage message) {
	}

	/** The app's registration token changed. */
	public void onNewToken(String token) {
	}
}
