/*
 * Handles incoming push messages. Every message's data map is broadcast to the app's notification
 * center. Only messages that carry a notification part also produce a system notification. Tapping
 * that notification opens the main activity with each data entry passed as an intent extra.
 */
package com.ralnotor.troposphere.pushnotifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;

import java.util.Map;

import org.jsonmap.JSONObject;

public class TropoMessagingService extends FirebaseMessagingService {

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		
		Map<String, String> data = remoteMessage.getData();
		// This is posted before the notification check, so data-only messages still reach
		// listeners.
		NotificationCenter.postNotification("app.received_push_notification", new JSONObject(data));

		RemoteMessage.Notification notification = remoteMessage.getNotification();

		if (notification == null) {
			return;
		}
		
		Intent intent = new Intent(this, Utils.getMainActivityClass(getApplicationContext()));
		for (String key : data.keySet()) {
			intent.putExtra(key, data.get(key));
		}
		PendingIntent pendingIntent;
		// Android 12 and later require an explicit mutability flag. FLAG_UPDATE_CURRENT swaps in
		// the new extras, because request code 0 and the same target activity are reused for every
		// message.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		// The icon is looked up by name from the drawable called "notification"; getIdentifier
		// returns 0 if no such resource exists.
		int iconResourceId = getResources().getIdentifier("notification", "drawable", getPackageName());

		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this, "main")
						.setSmallIcon(iconResourceId)
						.setContentTitle(getApplicationName(getApplicationContext()))
						.setContentText(notification.getBody())
						.setAutoCancel(true)
						.setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel id "main" must match the builder's channel; creating an existing channel
		// again leaves it in place.
		notificationManager.createNotificationChannel(new NotificationChannel("main",
				getApplicationName(getApplicationContext()), NotificationManager.IMPORTANCE_DEFAULT));

		// The fixed id 0 makes each new notification replace the previous one.
		notificationManager.notify(0, notificationBuilder.build());
	}

	public static CharSequence getApplicationName(Context context) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
}
