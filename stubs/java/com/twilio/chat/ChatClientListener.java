/*
 * Stand-in for the chat SDK: ChatClientListener receives the client-level events of a ChatClient
 * (channels added, joined, updated or deleted, connection, synchronization, push subscription).
 * The in-process chat service posts every call to the main looper.
 */
package com.twilio.chat;

public interface ChatClientListener {

    void onChannelAdded(Channel channel);

    void onChannelUpdated(Channel channel, Channel.UpdateReason updateReason);

    void onChannelDeleted(Channel channel);

    void onChannelSynchronizationChange(Channel channel);

    void onError(ErrorInfo errorInfo);

    void onUserUpdated(User user, User.UpdateReason updateReason);

    void onUserSubscribed(User user);

    void onUserUnsubscribed(User user);

    void onClientSynchronization(ChatClient.SynchronizationStatus synchronizationStatus);

    void onConnectionStateChange(ChatClient.ConnectionState connectionState);

    void onChannelJoined(Channel channel);

    void onChannelInvited(Channel channel);

    void onNotificationSubscribed();

    void onNotificationFailed(ErrorInfo errorInfo);

    void onNotification(String channelSid, String messageSid);
}
