/*
 * Stand-in for Firebase Cloud Messaging: FirebaseMessagingService is the base of the app's service
 * that handles an incoming push (onMessageReceived). Nothing delivers pushes by itself; a test
 * builds a RemoteMessage and calls onMessageReceived. A plain android.app.Service; no binding.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
