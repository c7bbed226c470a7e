/*
 * Stand-in for Firebase Instance ID: FirebaseInstanceIdService is the base of the app's service
 * that is told when the device push token changes (onTokenRefresh). The stand-in token never
 * changes, so nothing calls onTokenRefresh by itself. A plain android.app.Service; no binding.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
