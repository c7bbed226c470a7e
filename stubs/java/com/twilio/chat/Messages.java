/*
 * Stand-in for the chat SDK: Messages sends and reads the messages of one channel of the
 * in-process chat service, and marks them consumed for this user. Results are posted to the main
 * looper.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Messages {

    private final ChatClient client;
    private final Channel channel;
    private final ChatService.ChannelData data;

    Messages(ChatClient client, Channel channel, ChatService.ChannelData data) {
        this.client = client;
        this.channel = channel;
        this.data = data;
    }

    /** Adds the message (next index, author = this user); every member's listeners get onMessageAdded. */
    public void sendMessage(Message.Options options, CallbackListener<Message> listener) {
        ChatService.get().sendMessage(client, data, options.body, options.attributes, listener);
    }

    /** The newest count messages, oldest first. */
    public void getLastMessages(int count, CallbackListener<List<Message>> listener) {
        List<Message> result = new ArrayList<>();
        for (ChatService.MessageData message : ChatService.get().lastMessages(data, count)) {
            result.add(new Message(message, channel));
        }
        ChatService.success(listener, result);
    }

    /** Sets this user's last consumed index to the last message's; the members hear of a change. */
    public void setAllMessagesConsumed() {
        ChatService.get().setAllMessagesConsumed(data, client.getMyIdentity());
    }
}
