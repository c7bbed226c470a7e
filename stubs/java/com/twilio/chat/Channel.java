/*
 * Stand-in for the chat SDK: Channel is one client's live view of a channel of the in-process
 * chat service. Its getters read the shared state, so they show updates made by any client; its
 * status is JOINED when this client's identity is a member. Listeners added here get the
 * channel's events, posted to the main looper; adding the same listener again is ignored.
 */
package com.twilio.chat;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Channel {

    public enum ChannelStatus {
        JOINED,
        NOT_PARTICIPATING
    }

    public enum ChannelType {
        PUBLIC,
        PRIVATE
    }

    public enum UpdateReason {
        ATTRIBUTES,
        FRIENDLY_NAME
    }

    private final ChatClient client;
    private final ChatService.ChannelData data;
    private final Messages messages;
    private final Members members;
    private final List<ChannelListener> listeners = new ArrayList<>();

    Channel(ChatClient client, ChatService.ChannelData data) {
        this.client = client;
        this.data = data;
        this.messages = new Messages(client, this, data);
        this.members = new Members(this, data);
    }

    public String getSid() {
        return data.sid;
    }

    public String getUniqueName() {
        return data.uniqueName;
    }

    public String getFriendlyName() {
        return data.friendlyName;
    }

    public String getCreatedBy() {
        return data.createdBy;
    }

    /** A copy of the attributes; change it and pass it to setAttributes to store it. */
    public JSONObject getAttributes() {
        return ChatService.get().attributesOf(data);
    }

    public void setAttributes(JSONObject attributes, StatusListener listener) {
        ChatService.get().setAttributes(client, data, attributes, listener);
    }

    public void setFriendlyName(String friendlyName, StatusListener listener) {
        ChatService.get().setFriendlyName(client, data, friendlyName, listener);
    }

    public ChannelStatus getStatus() {
        return ChatService.get().isMember(data, client.getMyIdentity()) ? ChannelStatus.JOINED : ChannelStatus.NOT_PARTICIPATING;
    }

    /** Makes this user a member; succeeds also when it already is one. */
    public void join(StatusListener listener) {
        ChatService.get().join(client, data, listener);
    }

    public void leave(StatusListener listener) {
        ChatService.get().removeMember(data, client.getMyIdentity(), listener);
    }

    public void destroy(StatusListener listener) {
        ChatService.get().destroy(client, data, listener);
    }

    /** Tells the other members that this user is typing. */
    public void typing() {
        ChatService.get().typing(data, client.getMyIdentity());
    }

    public void addListener(ChannelListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    List<ChannelListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<>(listeners);
        }
    }

    public Messages getMessages() {
        return messages;
    }

    public Members getMembers() {
        return members;
    }

    public void getMessagesCount(CallbackListener<Long> listener) {
        ChatService.success(listener, ChatService.get().messagesCount(data));
    }

    Long lastConsumedMessageIndex(String identity) {
        return ChatService.get().lastConsumedMessageIndex(data, identity);
    }
}
