/*
 * Stand-in for the chat SDK: ChatClient is one user's connection to the in-process chat service
 * (ChatService) that all clients in this JVM share. create() reads the identity from the token
 * (base64url of {"grant":"chat","identity":"<id>"}) and rejects a token it cannot read. A client is
 * CONNECTED and synchronized from the start; its listener gets onConnectionStateChange(CONNECTED)
 * and onClientSynchronization(COMPLETED) right after create's onSuccess. It then follows the
 * device's network: on the system's connectivity broadcast it goes DISCONNECTED when no network is
 * connected and CONNECTED when one is, and tells its listener of each change. All callbacks are
 * posted to the main looper.
 */
package com.twilio.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashMap;
import java.util.Map;

public class ChatClient {

    public enum ConnectionState {
        CONNECTED,
        DISCONNECTED
    }

    public enum SynchronizationStatus {
        COMPLETED
    }

    /** Client options. The stand-in has none. */
    public static class Properties {
    }

    private final String identity;
    private final Channels channels;
    private final Map<String, Channel> channelCache = new HashMap<>();
    private volatile ChatClientListener listener;
    private volatile ConnectionState connectionState = ConnectionState.CONNECTED;
    private volatile String fcmToken;
    private Context context;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
            ConnectionState state = network != null && network.isConnected() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
            ChatClientListener l = listener;
            if (state != connectionState) {
                connectionState = state;
                if (l != null) {
                    l.onConnectionStateChange(state);
                }
            }
        }
    };

    private ChatClient(String identity) {
        this.identity = identity;
        this.channels = new Channels(this);
    }

    public static void create(Context context, String accessToken, Properties properties, final CallbackListener<ChatClient> listener) {
        String identity = ChatService.identityFromToken(accessToken);
        if (identity == null) {
            ChatService.error(listener, ChatService.ERROR_INVALID_TOKEN, "Invalid chat token");
            return;
        }
        final ChatClient client = new ChatClient(identity);
        ChatService.get().addClient(client);
        client.context = context.getApplicationContext();
        client.context.registerReceiver(client.networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        ChatService.success(listener, client);
        ChatService.post(new Runnable() {
            @Override
            public void run() {
                ChatClientListener l = client.listener;
                if (l != null && client.connectionState == ConnectionState.CONNECTED) {
                    l.onConnectionStateChange(ConnectionState.CONNECTED);
                }
            }
        });
        ChatService.post(new Runnable() {
            @Override
            public void run() {
                ChatClientListener l = client.listener;
                if (l != null && client.connectionState == ConnectionState.CONNECTED) {
                    l.onClientSynchronization(SynchronizationStatus.COMPLETED);
                }
            }
        });
    }

    public String getMyIdentity() {
        return identity;
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    ChatClientListener getListener() {
        return listener;
    }

    public Channels getChannels() {
        return channels;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    /** Subscribes this client to pushes; reports to the listener and to onNotificationSubscribed. */
    public void registerFCMToken(String token, StatusListener statusListener) {
        fcmToken = token;
        ChatService.success(statusListener);
        ChatService.post(new Runnable() {
            @Override
            public void run() {
                ChatClientListener l = listener;
                if (l != null) {
                    l.onNotificationSubscribed();
                }
            }
        });
    }

    public void unregisterFCMToken(String token, StatusListener statusListener) {
        if (token != null && token.equals(fcmToken)) {
            fcmToken = null;
        }
        ChatService.success(statusListener);
    }

    /** Disconnects: the client leaves the chat service and gets no more events. */
    public void shutdown() {
        connectionState = ConnectionState.DISCONNECTED;
        listener = null;
        ChatService.get().removeClient(this);
        if (context != null) {
            context.unregisterReceiver(networkReceiver);
            context = null;
        }
    }

    /** The one Channel object this client uses for that channel, made on first use. */
    Channel channelFor(ChatService.ChannelData data) {
        synchronized (channelCache) {
            Channel channel = channelCache.get(data.sid);
            if (channel == null) {
                channel = new Channel(this, data);
                channelCache.put(data.sid, channel);
            }
            return channel;
        }
    }

    Channel cachedChannel(String sid) {
        synchronized (channelCache) {
            return channelCache.get(sid);
        }
    }
}
