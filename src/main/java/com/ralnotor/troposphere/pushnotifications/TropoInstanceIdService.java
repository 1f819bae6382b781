/*
 * Sends the device's push token to the app's notification center under "push_notification.token".
 * It does this whenever a new token is issued, and once when the service is constructed, which
 * also subscribes to the "android" topic.
 */
package com.ralnotor.troposphere.pushnotifications;

import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.ralnotor.troposphere.utils.NotificationCenter;

public class TropoInstanceIdService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Empty or null tokens are dropped, so listeners only get usable values.
        if (TextUtils.isEmpty(token))
            return;

        sendToken(token);
    }

    private void sendToken(String token) {
        NotificationCenter.postNotification("push_notification.token", "token", token);
    }

    public TropoInstanceIdService() {
        FirebaseMessaging.getInstance().subscribeToTopic("android");
        // The token arrives asynchronously, possibly after construction has returned.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            if (token != null)
                sendToken(token);
        });
    }
}
