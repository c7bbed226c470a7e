/*
 * Stand-in for the chat SDK: NotificationPayload reads a chat push from its data map. Keys:
 * twi_message_type (e.g. "new_message", also with a dotted prefix such as "x.y.new_message"),
 * twi_body, channel_title, channel_sid, author, twi_sound. A missing key reads as "".
 */
package com.twilio.chat;

import java.util.Map;

public class NotificationPayload {

    public enum Type {
        UNKNOWN,
        NEW_MESSAGE
    }

    private final Map<String, String> data;

    public NotificationPayload(Map<String, String> data) {
        this.data = data;
    }

    private String value(String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }

    public Type getType() {
        String type = value("twi_message_type");
        type = type.substring(type.lastIndexOf('.') + 1);
        for (Type candidate : Type.values()) {
            if (candidate.name().equalsIgnoreCase(type)) {
                return candidate;
            }
        }
        return Type.UNKNOWN;
    }

    public String getBody() {
        return value("twi_body");
    }

    public String getChannelTitle() {
        return value("channel_title");
    }

    public String getChannelSid() {
        return value("channel_sid");
    }

    public String getAuthor() {
        return value("author");
    }

    public String getSound() {
        return value("twi_sound");
    }
}
