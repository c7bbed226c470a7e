/*
 * Starts RegistrationIntentService each time Firebase reports a refreshed instance token, logging
 * the event first.
 */
package com.prisalin.chat;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class FCMInstanceIDService extends FirebaseInstanceIdService {

    private static final Logger logger = Logger.getLogger(FCMInstanceIDService.class);

    @Override
    public void onTokenRefresh() {
        logger.e("onTokenRefresh");
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }


}
