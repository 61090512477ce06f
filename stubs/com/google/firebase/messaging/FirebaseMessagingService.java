/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the service that the
 * com.google.firebase.MESSAGING_EVENT filter names, with the two callbacks an app overrides.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
