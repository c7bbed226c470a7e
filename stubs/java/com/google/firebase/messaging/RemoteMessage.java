/*
 * Stand-in for Firebase Cloud Messaging: RemoteMessage is one push, made from its data map. The
 * stand-in carries data only, so getNotification() is null.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    /** The notification part of a push; stand-in pushes have none. */
    public static class Notification {
    }

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return null;
    }
}
