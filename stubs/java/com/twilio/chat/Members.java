/*
 * Stand-in for the chat SDK: Members lists, adds and removes the members of one channel of the
 * in-process chat service. Results are posted to the main looper.
 */
package com.twilio.chat;

import java.util.ArrayList;
import java.util.List;

public class Members {

    private final Channel channel;
    private final ChatService.ChannelData data;

    Members(Channel channel, ChatService.ChannelData data) {
        this.channel = channel;
        this.data = data;
    }

    /** The current members, this user included when it is one. */
    public List<Member> getMembersList() {
        List<Member> result = new ArrayList<>();
        for (String identity : ChatService.get().memberList(data)) {
            result.add(new Member(channel, identity));
        }
        return result;
    }

    /** The member with that identity, or null. */
    public Member getMember(String identity) {
        return ChatService.get().isMember(data, identity) ? new Member(channel, identity) : null;
    }

    /** Makes identity a member at once; its clients get onChannelJoined. Succeeds if it already is one. */
    public void addByIdentity(String identity, StatusListener listener) {
        ChatService.get().addByIdentity(data, identity, listener);
    }

    public void remove(Member member, StatusListener listener) {
        ChatService.get().removeMember(data, member.getIdentity(), listener);
    }
}
