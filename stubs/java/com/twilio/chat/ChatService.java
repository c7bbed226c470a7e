/*
 * Stand-in for the chat SDK: the in-process chat service that every ChatClient in this JVM shares.
 * It keeps the channels (by sid and by unique name) with their friendly name, attributes, type,
 * creator, members (identity and last consumed message index) and messages (sid, index 0, 1, 2..
 * per channel, author, body, attributes, timestamp). Every event it reports to a ChatClientListener
 * or a ChannelListener is posted to the main looper, never run inline.
 */
package com.twilio.chat;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps every channel, member and message of all ChatClients in this JVM in memory, behind one
 * shared instance, so nothing outlives the process and nothing goes over a network. Each operation
 * runs under this object's lock, changes the shared channel data at once, and then posts both the
 * caller's result and the events for other clients to the main looper. Events go only to live
 * clients whose identity is in the target set when the event runs.
 */
final class ChatService {

    static final int ERROR_INVALID_TOKEN = 401;
    static final int ERROR_NOT_A_MEMBER = 403;
    static final int ERROR_NOT_FOUND = 404;
    static final int ERROR_UNIQUE_NAME_TAKEN = 409;

    // A member that calls typing() is reported as no longer typing after this long without
    // another typing() call.
    static final long TYPING_TIMEOUT_MS = 5000L;

    private static final ChatService INSTANCE = new ChatService();

    private static Handler mainHandler;

    static ChatService get() {
        return INSTANCE;
    }

    static final class MemberData {
        final String identity;
        Long lastConsumedMessageIndex;

        MemberData(String identity) {
            this.identity = identity;
        }
    }

    static final class MessageData {
        final String sid;
        final String channelSid;
        final long index;
        final String author;
        final String body;
        final String attributes;
        final Date timestamp;

        MessageData(String sid, String channelSid, long index, String author, String body, String attributes, Date timestamp) {
            this.sid = sid;
            this.channelSid = channelSid;
            this.index = index;
            this.author = author;
            this.body = body;
            this.attributes = attributes;
            this.timestamp = timestamp;
        }
    }

    static final class ChannelData {
        final String sid;
        final String uniqueName;
        final String createdBy;
        final Channel.ChannelType type;
        volatile String friendlyName;
        volatile String attributes;
        final Map<String, MemberData> members = new LinkedHashMap<>();
        final List<MessageData> messages = new ArrayList<>();
        final Map<String, Runnable> typingEnds = new HashMap<>();

        ChannelData(String sid, String uniqueName, String createdBy, Channel.ChannelType type, String friendlyName, String attributes) {
            this.sid = sid;
            this.uniqueName = uniqueName;
            this.createdBy = createdBy;
            this.type = type;
            this.friendlyName = friendlyName;
            this.attributes = attributes;
        }
    }

    interface ClientEvent {
        void deliver(ChatClientListener listener, Channel channel);
    }

    interface ChannelEvent {
        void deliver(ChannelListener listener, Channel channel);
    }

    private final Map<String, ChannelData> channelsBySid = new LinkedHashMap<>();
    private final Map<String, ChannelData> channelsByUniqueName = new HashMap<>();
    private final List<ChatClient> clients = new ArrayList<>();

    private ChatService() {
    }

    // ---- main looper ----

    static synchronized Handler mainHandler() {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    static void post(Runnable runnable) {
        mainHandler().post(runnable);
    }

    static void success(final StatusListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess();
            }
        });
    }

    static void error(final StatusListener listener, final int code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ErrorInfo(code, message));
            }
        });
    }

    static <T> void success(final CallbackListener<T> listener, final T result) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(result);
            }
        });
    }

    static void error(final CallbackListener<?> listener, final int code, final String message) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onError(new ErrorInfo(code, message));
            }
        });
    }

    // ---- tokens and clients ----

    /**
     * The token is base64url (padding optional) of {"grant":"chat","identity":"<id>"}. Returns the
     * identity, or null when the token cannot be read as such.
     */
    static String identityFromToken(String token) {
        try {
            // Real chat access tokens are signed JWTs, but here the whole token is decoded as one
            // base64url JSON object, and no signature, expiry or issuer is checked.
            String text = new String(Base64.getUrlDecoder().decode(token.trim()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(text);
            if (!"chat".equals(json.optString("grant"))) {
                return null;
            }
            String identity = json.optString("identity", "");
            return identity.length() > 0 ? identity : null;
        } catch (Exception e) {
            return null;
        }
    }

    synchronized void addClient(ChatClient client) {
        clients.add(client);
    }

    synchronized void removeClient(ChatClient client) {
        clients.remove(client);
    }

    private synchronized List<ChatClient> clientsOf(Set<String> identities) {
        List<ChatClient> result = new ArrayList<>();
        for (ChatClient client : clients) {
            if (identities.contains(client.getMyIdentity())) {
                result.add(client);
            }
        }
        return result;
    }

    private Set<String> memberIdentities(ChannelData data) {
        return new HashSet<>(data.members.keySet());
    }

    /** Posts one client-level event to every live client of the given identities. */
    private void postClientEvent(final ChannelData data, final Set<String> identities, final ClientEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                for (ChatClient client : clientsOf(identities)) {
                    ChatClientListener listener = client.getListener();
                    if (listener != null) {
                        event.deliver(listener, client.channelFor(data));
                    }
                }
            }
        });
    }

    /**
     * Posts one channel event to every listener of that channel in every live client of the given
     * identities. The listeners are those registered when the event is delivered.
     */
    private void postChannelEvent(final ChannelData data, final Set<String> identities, final ChannelEvent event) {
        post(new Runnable() {
            @Override
            public void run() {
                deliverChannelEvent(data, identities, event);
            }
        });
    }

    private void deliverChannelEvent(ChannelData data, Set<String> identities, ChannelEvent event) {
        for (ChatClient client : clientsOf(identities)) {
            Channel channel = client.cachedChannel(data.sid);
            if (channel == null) {
                continue;
            }
            for (ChannelListener listener : channel.listeners()) {
                event.deliver(listener, channel);
            }
        }
    }

    private static String newSid(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "");
    }

    // ---- channels ----

    synchronized void createChannel(final ChatClient client, String friendlyName, String uniqueName, Channel.ChannelType type, JSONObject attributes, CallbackListener<Channel> listener) {
        if (uniqueName != null && channelsByUniqueName.containsKey(uniqueName)) {
            error(listener, ERROR_UNIQUE_NAME_TAKEN, "A channel with unique name " + uniqueName + " already exists");
            return;
        }
        ChannelData data = new ChannelData(newSid("CH"), uniqueName, client.getMyIdentity(),
                type == null ? Channel.ChannelType.PUBLIC : type,
                friendlyName, attributes == null ? "{}" : attributes.toString());
        channelsBySid.put(data.sid, data);
        if (uniqueName != null) {
            channelsByUniqueName.put(uniqueName, data);
        }
        success(listener, client.channelFor(data));
        postClientEvent(data, Collections.singleton(client.getMyIdentity()), new ClientEvent() {
            @Override
            public void deliver(ChatClientListener l, Channel channel) {
                l.onChannelAdded(channel);
            }
        });
    }

    synchronized void getChannel(ChatClient client, String sidOrUniqueName, CallbackListener<Channel> listener) {
        ChannelData data = channelsBySid.get(sidOrUniqueName);
        if (data == null) {
            data = channelsByUniqueName.get(sidOrUniqueName);
        }
        if (data == null) {
            error(listener, ERROR_NOT_FOUND, "Channel not found: " + sidOrUniqueName);
            return;
        }
        success(listener, client.channelFor(data));
    }

    synchronized void getChannelBySid(ChatClient client, String sid, CallbackListener<Channel> listener) {
        ChannelData data = channelsBySid.get(sid);
        if (data == null) {
            error(listener, ERROR_NOT_FOUND, "Channel not found: " + sid);
            return;
        }
        success(listener, client.channelFor(data));
    }

    /** Descriptors of the channels the client's identity is a member of, oldest first. */
    synchronized List<ChannelDescriptor> userChannels(ChatClient client) {
        List<ChannelDescriptor> result = new ArrayList<>();
        for (ChannelData data : channelsBySid.values()) {
            if (data.members.containsKey(client.getMyIdentity())) {
                result.add(new ChannelDescriptor(client, data.sid, data.uniqueName));
            }
        }
        return result;
    }

    synchronized boolean isMember(ChannelData data, String identity) {
        return data.members.containsKey(identity);
    }

    synchronized JSONObject attributesOf(ChannelData data) {
        try {
            return new JSONObject(data.attributes);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    synchronized void setAttributes(ChatClient client, ChannelData data, JSONObject attributes, StatusListener listener) {
        data.attributes = attributes == null ? "{}" : attributes.toString();
        success(listener);
        postChannelUpdated(client, data, Channel.UpdateReason.ATTRIBUTES);
    }

    synchronized void setFriendlyName(ChatClient client, ChannelData data, String friendlyName, StatusListener listener) {
        data.friendlyName = friendlyName;
        success(listener);
        postChannelUpdated(client, data, Channel.UpdateReason.FRIENDLY_NAME);
    }

    private void postChannelUpdated(ChatClient client, ChannelData data, final Channel.UpdateReason reason) {
        Set<String> identities = memberIdentities(data);
        identities.add(client.getMyIdentity());
        postClientEvent(data, identities, new ClientEvent() {
            @Override
            public void deliver(ChatClientListener l, Channel channel) {
                l.onChannelUpdated(channel, reason);
            }
        });
    }

    synchronized void join(ChatClient client, ChannelData data, StatusListener listener) {
        if (!channelsBySid.containsKey(data.sid)) {
            error(listener, ERROR_NOT_FOUND, "Channel not found: " + data.sid);
            return;
        }
        // Joining a channel the identity is already a member of succeeds and changes nothing.
        if (!data.members.containsKey(client.getMyIdentity())) {
            addMember(data, client.getMyIdentity());
        }
        success(listener);
    }

    synchronized void addByIdentity(ChannelData data, String identity, StatusListener listener) {
        if (!channelsBySid.containsKey(data.sid)) {
            error(listener, ERROR_NOT_FOUND, "Channel not found: " + data.sid);
            return;
        }
        if (!data.members.containsKey(identity)) {
            addMember(data, identity);
        }
        success(listener);
    }

    // The new member's clients get onChannelJoined; every member's channel listeners get
    // onMemberAdded.
    private void addMember(ChannelData data, final String identity) {
        data.members.put(identity, new MemberData(identity));
        postClientEvent(data, Collections.singleton(identity), new ClientEvent() {
            @Override
            public void deliver(ChatClientListener l, Channel channel) {
                l.onChannelJoined(channel);
            }
        });
        postChannelEvent(data, memberIdentities(data), new ChannelEvent() {
            @Override
            public void deliver(ChannelListener l, Channel channel) {
                l.onMemberAdded(new Member(channel, identity));
            }
        });
    }

    synchronized void removeMember(ChannelData data, final String identity, StatusListener listener) {
        if (!data.members.containsKey(identity)) {
            error(listener, ERROR_NOT_A_MEMBER, identity + " is not a member of " + data.sid);
            return;
        }
        // The removed member is told too, so its client can drop the channel.
        Set<String> identities = memberIdentities(data);
        data.members.remove(identity);
        cancelTyping(data, identity);
        success(listener);
        postChannelEvent(data, identities, new ChannelEvent() {
            @Override
            public void deliver(ChannelListener l, Channel channel) {
                l.onMemberDeleted(new Member(channel, identity));
            }
        });
    }

    synchronized void destroy(ChatClient client, ChannelData data, StatusListener listener) {
        if (!channelsBySid.containsKey(data.sid)) {
            error(listener, ERROR_NOT_FOUND, "Channel not found: " + data.sid);
            return;
        }
        Set<String> identities = memberIdentities(data);
        identities.add(client.getMyIdentity());
        channelsBySid.remove(data.sid);
        if (data.uniqueName != null) {
            channelsByUniqueName.remove(data.uniqueName);
        }
        for (String identity : new ArrayList<>(data.typingEnds.keySet())) {
            cancelTyping(data, identity);
        }
        data.members.clear();
        success(listener);
        postClientEvent(data, identities, new ClientEvent() {
            @Override
            public void deliver(ChatClientListener l, Channel channel) {
                l.onChannelDeleted(channel);
            }
        });
    }

    // ---- members ----

    synchronized List<String> memberList(ChannelData data) {
        return new ArrayList<>(data.members.keySet());
    }

    synchronized Long lastConsumedMessageIndex(ChannelData data, String identity) {
        MemberData member = data.members.get(identity);
        return member == null ? null : member.lastConsumedMessageIndex;
    }

    // ---- messages ----

    synchronized void sendMessage(ChatClient client, ChannelData data, String body, JSONObject attributes, CallbackListener<Message> listener) {
        String author = client.getMyIdentity();
        if (!data.members.containsKey(author)) {
            error(listener, ERROR_NOT_A_MEMBER, author + " is not a member of " + data.sid);
            return;
        }
        final MessageData message = new MessageData(newSid("IM"), data.sid, data.messages.size(), author,
                body == null ? "" : body, attributes == null ? "{}" : attributes.toString(), new Date());
        data.messages.add(message);
        success(listener, new Message(message, client.channelFor(data)));
        // Every member's channel listeners get it, the author's included.
        postChannelEvent(data, memberIdentities(data), new ChannelEvent() {
            @Override
            public void deliver(ChannelListener l, Channel channel) {
                l.onMessageAdded(new Message(message, channel));
            }
        });
    }

    synchronized long messagesCount(ChannelData data) {
        return data.messages.size();
    }

    /** The newest count messages, oldest first. */
    synchronized List<MessageData> lastMessages(ChannelData data, int count) {
        int size = data.messages.size();
        int from = Math.max(0, size - Math.max(0, count));
        return new ArrayList<>(data.messages.subList(from, size));
    }

    /**
     * Sets the identity's last consumed index to the channel's last message index. Only a change
     * is reported, as onMemberUpdated to every member's channel listeners.
     */
    synchronized void setAllMessagesConsumed(ChannelData data, final String identity) {
        MemberData member = data.members.get(identity);
        if (member == null || data.messages.isEmpty()) {
            return;
        }
        Long last = (long) (data.messages.size() - 1);
        if (last.equals(member.lastConsumedMessageIndex)) {
            return;
        }
        member.lastConsumedMessageIndex = last;
        postChannelEvent(data, memberIdentities(data), new ChannelEvent() {
            @Override
            public void deliver(ChannelListener l, Channel channel) {
                l.onMemberUpdated(new Member(channel, identity), Member.UpdateReason.LAST_CONSUMED_MESSAGE_INDEX);
            }
        });
    }

    // ---- typing ----

    /**
     * The other members' channel listeners get onTypingStarted on the first call, and
     * onTypingEnded once TYPING_TIMEOUT_MS pass without another call.
     */
    synchronized void typing(final ChannelData data, final String identity) {
        if (!data.members.containsKey(identity)) {
            return;
        }
        Runnable previous = data.typingEnds.get(identity);
        if (previous != null) {
            mainHandler().removeCallbacks(previous);
        } else {
            postChannelEvent(data, othersThan(data, identity), new ChannelEvent() {
                @Override
                public void deliver(ChannelListener l, Channel channel) {
                    l.onTypingStarted(new Member(channel, identity));
                }
            });
        }
        Runnable end = new Runnable() {
            @Override
            public void run() {
                Set<String> identities;
                synchronized (ChatService.this) {
                    if (data.typingEnds.get(identity) != this) {
                        return;
                    }
                    data.typingEnds.remove(identity);
                    identities = othersThan(data, identity);
                }
                deliverChannelEvent(data, identities, new ChannelEvent() {
                    @Override
                    public void deliver(ChannelListener l, Channel channel) {
                        l.onTypingEnded(new Member(channel, identity));
                    }
                });
            }
        };
        data.typingEnds.put(identity, end);
        mainHandler().postDelayed(end, TYPING_TIMEOUT_MS);
    }

    private void cancelTyping(ChannelData data, String identity) {
        Runnable end = data.typingEnds.remove(identity);
        if (end != null) {
            mainHandler().removeCallbacks(end);
        }
    }

    private Set<String> othersThan(ChannelData data, String identity) {
        Set<String> identities = memberIdentities(data);
        identities.remove(identity);
        return identities;
    }
}
