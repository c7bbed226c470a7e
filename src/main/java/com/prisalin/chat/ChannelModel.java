package com.prisalin.chat;

import com.twilio.chat.CallbackListener;
import com.twilio.chat.Channel;
import com.twilio.chat.ChannelDescriptor;

/**
 * One of the user's channels as ChatManager lists them: either a channel already at hand or the
 * descriptor from the channel list, from which the channel is fetched on demand.
 */
public class ChannelModel {

    private final Channel channel;
    private final ChannelDescriptor descriptor;

    public ChannelModel(ChannelDescriptor descriptor) {
        this.channel = null;
        this.descriptor = descriptor;
    }

    public ChannelModel(Channel channel) {
        this.channel = channel;
        this.descriptor = null;
    }

    public String getUniqueName() {
        return channel != null ? channel.getUniqueName() : descriptor.getUniqueName();
    }

    /** Calls back exactly once: the channel itself at once, or the descriptor's lookup. */
    public void getChannel(CallbackListener<Channel> callbackListener) {
        if (channel != null)
            callbackListener.onSuccess(channel);
        else
            descriptor.getChannel(callbackListener);
    }
}
