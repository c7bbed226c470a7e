/*
 * Stand-in for the chat SDK: ChannelListener receives the events of one channel (messages added,
 * members added, updated or removed, typing). The in-process chat service posts every call to
 * the main looper.
 */
package com.twilio.chat;

public interface ChannelListener {

    void onMessageAdded(Message message);

    void onMessageUpdated(Message message, Message.UpdateReason updateReason);

    void onMessageDeleted(Message message);

    void onMemberAdded(Member member);

    void onMemberUpdated(Member member, Member.UpdateReason updateReason);

    void onMemberDeleted(Member member);

    void onTypingStarted(Member member);

    void onTypingEnded(Member member);

    void onSynchronizationChanged(Channel channel);
}
