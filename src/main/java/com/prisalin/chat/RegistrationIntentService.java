package com.prisalin.chat;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.smart.framework.SmartApplication;

/**
 * Gets the device's FCM token, hands it to the chat client (which registers it once logged in)
 * and stores it as the "gcmRegId" preference, which the login and profile requests send as
 * deviceToken. Started with no extras; running it again gives the same token.
 */
public class RegistrationIntentService extends IntentService {

    private static final Logger logger = Logger.getLogger(RegistrationIntentService.class);

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            String token = FirebaseInstanceId.getInstance().getToken();
            SmartApplication.get().getBasicClient().setFcmToken(token);
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("gcmRegId", token);
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(FCMPreferences.SENT_TOKEN_TO_SERVER, true);
        } catch (Throwable e) {
            logger.e("FCM registration failed", e);
            SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences(FCMPreferences.SENT_TOKEN_TO_SERVER, false);
        }
    }
}
