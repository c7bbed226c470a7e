/*
 * Stand-in for the chat SDK: Member is one member (identity) of a channel of the in-process chat
 * service, seen from one client's Channel. Its last consumed message index is read live.
 */
package com.twilio.chat;

public class Member {

    public enum UpdateReason {
        LAST_CONSUMED_MESSAGE_INDEX
    }

    private final Channel channel;
    private final String identity;

    Member(Channel channel, String identity) {
        this.channel = channel;
        this.identity = identity;
    }

    public String getIdentity() {
        return identity;
    }

    public Channel getChannel() {
        return channel;
    }

    /** Null until the member has consumed any message (or after it left). */
    public Long getLastConsumedMessageIndex() {
        return channel.lastConsumedMessageIndex(identity);
    }
}
