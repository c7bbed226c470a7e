/*
 * Turns Firebase data pushes into one of three outcomes. Pushes of type "contactjoin" post a
 * fixed-id notification that opens the home screen. Pushes with a callType launch an incoming call
 * or conference screen. Any other non-empty data is read as a Twilio chat payload: it may close an
 * open call screen and then posts a chat notification. This code shares static state with
 * ChatManager (the running-call flag and the current activity) and with ChatUtils, filling the
 * ChatUtils caches from SmartCaching when this push is the first to need them. Per-channel
 * notification ids persist in shared preferences under "CNT" plus the channel title.
 */
package com.prisalin.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.prisalin.O2AudioIncomingActivity;
import com.prisalin.O2AudioOutgoingActivity;
import com.prisalin.O2ChatActivity;
import com.prisalin.O2ConferencePickerActivity;
import com.prisalin.O2HomeActivity;
import com.prisalin.O2VideoIncomingActivity;
import com.prisalin.O2VideoOutgoingActivity;
import com.prisalin.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.smart.caching.SmartCaching;
import com.smart.framework.Constants;
import com.smart.framework.SmartApplication;
import com.twilio.chat.NotificationPayload;

public class FCMListenerService extends FirebaseMessagingService implements Constants {

    /**
     * Chat pushes whose channel title equals this value post no notification; while it is null,
     * every chat push notifies.
     */
    public static String forgroundActivityChannelID;

    /**
     * Gives each new channel its notification id, used also as the PendingIntent request code;
     * a channel that has one keeps it. It restarts at 1 whenever the process starts.
     */
    private static int count = 1;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Only the contactjoin branch is guarded; if it throws, the push falls through to the call
        // and chat handling below.
        try {

            String type = message.getData().get("type");

            if ("contactjoin".equals(type)) {
                Intent intent = new Intent(FCMListenerService.this, O2HomeActivity.class);
                intent.putExtra("IN_FROM_NOTIFICATION", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Because of FLAG_UPDATE_CURRENT, a PendingIntent that matches on request code and
                // intent is reused with fresh extras.
                PendingIntent pending = PendingIntent.getActivity(FCMListenerService.this, count, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_icon).setContentTitle(message.getData().get("data")).setContentText(message.getData().get("data")).setAutoCancel(true).setContentIntent(pending).setColor(Color.rgb(214, 10, 37)).build();
                // Strips any extension from the sound name. If no raw resource has that name,
                // getIdentifier returns 0 and the system default sound plays.
                String soundName = "dan".split("\\.")[0];
                int soundResourceId = getResources().getIdentifier(soundName, "raw", getPackageName());
                if (soundResourceId != 0) {
                    Uri soundResUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                    notification.sound = soundResUri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // The fixed id 5000 makes each contact-join notice replace the previous one.
                notificationManager.notify(5000, notification);
                return;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Only one call screen is launched at a time: this method sets the flag and never clears
        // it, so call pushes arriving while it is set are dropped.
        if (message.getData().containsKey("callType")) {
            if (ChatManager.IS_CALL_RUNNING) {
                return;
            }
            ChatManager.IS_CALL_RUNNING = true;

            final String channelName = message.getData().get("channelName");
            final String channelId = message.getData().get("channelID");
            final String roomName = message.getData().get("roomName");
            final String toIdentity = message.getData().get("toIdentity").replace("-", "");
            final String fromIdentity = message.getData().get("fromIdentity").replace("-", "");
            final String callType = message.getData().get("callType");

            // Loads the phone book before the user list, so both caches are filled when the
            // process was started by this push.
            if (ChatUtils.getO2Contacts() == null) {
                SmartCaching smartCaching = new SmartCaching(FCMListenerService.this);
                ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));
                ChatUtils.setO2Contacts(smartCaching.getDataFromCache("USERS"));
            }

            ChatManager.getInstance().initialiseFromNotification(channelName);

            // A callType other than these four sets the flag and then launches nothing.
            if (callType.equals("video")) {
                Intent intent = new Intent(FCMListenerService.this, O2VideoIncomingActivity.class);
                intent.putExtra("IN_CHANNELNAME", channelName);
                intent.putExtra("IN_ROOMNAME", roomName);
                intent.putExtra("IN_FROM", fromIdentity);
                intent.putExtra("IN_CHANNELID", channelId);
                intent.putExtra("IN_TOIDENTITY", toIdentity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (callType.equals("audio")) {
                Intent intent = new Intent(FCMListenerService.this, O2AudioIncomingActivity.class);
                intent.putExtra("IN_CHANNELNAME", channelName);
                intent.putExtra("IN_ROOMNAME", roomName);
                intent.putExtra("IN_FROM", fromIdentity);
                intent.putExtra("IN_CHANNELID", channelId);
                intent.putExtra("IN_TOIDENTITY", toIdentity);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (callType.equals("caudio")) {
                Intent intent = new Intent(FCMListenerService.this, O2ConferencePickerActivity.class);
                intent.putExtra("IN_ROOMNAME", roomName);
                intent.putExtra("IN_FROM", fromIdentity);
                intent.putExtra("IN_TOIDENTITY", toIdentity);
                intent.putExtra("IN_TYPE", "caudio");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (callType.equals("cvideo")) {
                Intent intent = new Intent(FCMListenerService.this, O2ConferencePickerActivity.class);
                intent.putExtra("IN_ROOMNAME", roomName);
                intent.putExtra("IN_FROM", fromIdentity);
                intent.putExtra("IN_TOIDENTITY", toIdentity);
                intent.putExtra("IN_TYPE", "cvideo");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            return;
        }
        // Empty data with no callType ends here, with no notification.
        if (message.getData().size() > 0) {
            NotificationPayload payload = new NotificationPayload(message.getData());
            NotificationPayload.Type type = payload.getType();
            try {
                // The body text decides the outcome. A rejection closes an outgoing screen after
                // its toast, and a missed-call notice closes an incoming screen. Other bodies
                // still go on to notify.
                if (ChatManager.getInstance().getCurrentActivity() instanceof O2VideoOutgoingActivity) {
                    if (payload.getBody().contains("Video Call Rejected")) {
                        ((O2VideoOutgoingActivity) ChatManager.getInstance().getCurrentActivity()).showToast();
                        ChatManager.getInstance().getCurrentActivity().finish();
                    }
                } else if (ChatManager.getInstance().getCurrentActivity() instanceof O2VideoIncomingActivity) {
                    if (payload.getBody().contains("Missed Video call")) {
                        ChatManager.getInstance().getCurrentActivity().finish();
                    }
                } else if (ChatManager.getInstance().getCurrentActivity() instanceof O2AudioOutgoingActivity) {
                    if (payload.getBody().contains("Voice Call Rejected")) {
                        ((O2AudioOutgoingActivity) ChatManager.getInstance().getCurrentActivity()).showToast();
                        ChatManager.getInstance().getCurrentActivity().finish();
                    }
                } else if (ChatManager.getInstance().getCurrentActivity() instanceof O2AudioIncomingActivity) {
                    if (payload.getBody().contains("Missed Voice call")) {
                        ChatManager.getInstance().getCurrentActivity().finish();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Guarded on its own, so a failure to initialise the channel does not stop the
            // notification.
            try {
                ChatManager.getInstance().initialiseFromNotification(payload.getChannelTitle());
            } catch (Throwable e) {
                e.printStackTrace();
            }

            if (ChatUtils.getO2Contacts() == null) {
                SmartCaching smartCaching = new SmartCaching(FCMListenerService.this);
                ChatUtils.setPhoneBookContacts(smartCaching.getDataFromCache("TBL_PHONEBOOK"));
                ChatUtils.setO2Contacts(smartCaching.getDataFromCache("USERS"));
            }
            // The notification is skipped only when the payload's channel is the one recorded as
            // in the foreground.
            if (forgroundActivityChannelID == null || !forgroundActivityChannelID.equals(payload.getChannelTitle())) {
                String contactTitle = "";
                String body = payload.getBody();
                // Keeps the text after the first colon, so "Ann: hi" shows " hi". With no colon,
                // indexOf gives -1 and the whole body is kept.
                String main = body.substring(body.indexOf(":") + 1, body.length());
                // Other payload types leave the title empty.
                if (type == NotificationPayload.Type.NEW_MESSAGE) {
                    contactTitle = ChatUtils.getMatchContactName(payload.getAuthor());
                }
                Intent intent = new Intent(FCMListenerService.this, O2ChatActivity.class);
                intent.putExtra("IN_FROM_NOTIFICATION", true);
                intent.putExtra("IN_CHANNEL_NAME", payload.getChannelTitle());
                intent.putExtra("IN_CHANNEL_ID", payload.getChannelSid());
                // Brings an existing chat screen to the top and delivers the intent to it, instead
                // of stacking a new one.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK);
                String channelId = payload.getChannelTitle();
                // Id trace with count at 1: a new channel bumps count to 2, stores 2, and notifies
                // with id 2; count then becomes 3. The next new channel gets 4. A known channel
                // reuses its stored id. An empty or null title uses the current count and stores
                // nothing.
                int notificationId = count;
                if (channelId != null && channelId.length() > 0) {
                    int oldCount = SmartApplication.REF_SMART_APPLICATION.readSharedPreferences().getInt("CNT" + channelId, 0);
                    if (oldCount == 0) {
                        count++;
                        notificationId = count;
                    } else {
                        notificationId = oldCount;
                    }
                    SmartApplication.REF_SMART_APPLICATION.writeSharedPreferences("CNT" + channelId, notificationId);
                }
                // Using the notification id as request code keeps one PendingIntent per channel,
                // whose extras are updated on each message.
                PendingIntent pending = PendingIntent.getActivity(FCMListenerService.this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.app_icon).setContentTitle(contactTitle).setContentText(main).setAutoCancel(true).setContentIntent(pending).setColor(Color.rgb(214, 10, 37)).build();
                // Drops the extension from the payload's sound, so "ping.wav" looks up raw
                // resource "ping".
                String soundName = payload.getSound().split("\\.")[0];
                int soundResourceId = getResources().getIdentifier(soundName, "raw", getPackageName());
                if (soundResourceId != 0) {
                    Uri soundResUri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundName);
                    notification.defaults &= ~Notification.DEFAULT_SOUND;
                    notification.sound = soundResUri;
                } else {
                    notification.defaults |= Notification.DEFAULT_SOUND;
                }
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Reusing a channel's id replaces its earlier notification instead of adding
                // another.
                notificationManager.notify(notificationId, notification);
                count++;
            }
        }
        message.getNotification();
    }
}
