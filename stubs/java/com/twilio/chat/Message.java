/*
 * Stand-in for the chat SDK: Message is one message of a channel of the in-process chat service
 * (sid starting "IM", index 0, 1, 2.. per channel, author identity, body, attributes as sent,
 * timestamp). Options is the mutable builder passed to Messages.sendMessage.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.Date;

public class Message {

    // No message update is ever reported by the stand-in.
    public enum UpdateReason {
    }

    public static class Options {
        String body;
        JSONObject attributes;

        Options() {
        }

        public Options withBody(String body) {
            this.body = body;
            return this;
        }

        public Options withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }
    }

    private final ChatService.MessageData data;
    private final Channel channel;
    private final JSONObject attributes;

    Message(ChatService.MessageData data, Channel channel) {
        this.data = data;
        this.channel = channel;
        JSONObject parsed;
        try {
            parsed = new JSONObject(data.attributes);
        } catch (Exception e) {
            parsed = new JSONObject();
        }
        this.attributes = parsed;
    }

    public static Options options() {
        return new Options();
    }

    public String getSid() {
        return data.sid;
    }

    public long getMessageIndex() {
        return data.index;
    }

    public String getAuthor() {
        return data.author;
    }

    public String getMessageBody() {
        return data.body;
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public Date getTimeStampAsDate() {
        return new Date(data.timestamp.getTime());
    }

    public String getChannelSid() {
        return data.channelSid;
    }

    public Channel getChannel() {
        return channel;
    }
}
