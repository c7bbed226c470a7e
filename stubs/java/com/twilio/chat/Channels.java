/*
 * Stand-in for the chat SDK: Channels is a client's entry to the channels of the in-process chat
 * service: look one up by sid or unique name, list the channels the user is a member of, and
 * create one with ChannelBuilder. Results are posted to the main looper.
 */
package com.twilio.chat;

import org.json.JSONObject;

public class Channels {

    private final ChatClient client;

    Channels(ChatClient client) {
        this.client = client;
    }

    /** Finds a channel by sid or by unique name; onError when there is none. */
    public void getChannel(String channelSidOrUniqueName, CallbackListener<Channel> listener) {
        ChatService.get().getChannel(client, channelSidOrUniqueName, listener);
    }

    /** The channels this user is a member of, in pages. */
    public void getUserChannelsList(CallbackListener<Paginator<ChannelDescriptor>> listener) {
        ChatService.success(listener, new Paginator<>(ChatService.get().userChannels(client), 0));
    }

    public ChannelBuilder channelBuilder() {
        return new ChannelBuilder(client);
    }

    public static class ChannelBuilder {
        private final ChatClient client;
        private String friendlyName;
        private String uniqueName;
        private Channel.ChannelType type = Channel.ChannelType.PUBLIC;
        private JSONObject attributes;

        ChannelBuilder(ChatClient client) {
            this.client = client;
        }

        public ChannelBuilder withFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public ChannelBuilder withUniqueName(String uniqueName) {
            this.uniqueName = uniqueName;
            return this;
        }

        public ChannelBuilder withType(Channel.ChannelType type) {
            this.type = type;
            return this;
        }

        public ChannelBuilder withAttributes(JSONObject attributes) {
            this.attributes = attributes;
            return this;
        }

        /** Creates the channel. The creator is not a member until it joins. */
        public void build(CallbackListener<Channel> listener) {
            ChatService.get().createChannel(client, friendlyName, uniqueName, type, attributes, listener);
        }
    }
}
