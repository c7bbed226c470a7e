/*
 * Stand-in for the chat SDK: ChannelDescriptor is a list entry for one channel of the in-process
 * chat service; getChannel posts the client's Channel object for it to the main looper.
 */
package com.twilio.chat;

public class ChannelDescriptor {

    private final ChatClient client;
    private final String sid;
    private final String uniqueName;

    ChannelDescriptor(ChatClient client, String sid, String uniqueName) {
        this.client = client;
        this.sid = sid;
        this.uniqueName = uniqueName;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void getChannel(CallbackListener<Channel> listener) {
        ChatService.get().getChannelBySid(client, sid, listener);
    }
}
