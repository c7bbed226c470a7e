// Stand-in for the video SDK's room (com.twilio.video.Room): no media server. Every Room object is
// one client; the clients that connected in this process with the same room name see each other
// as participants. Identity (and room name, unless ConnectOptions names one) come from the access
// token: base64url JSON {"grant":"video","identity":..,"room":..}. All listener calls are posted to
// the main looper.
package com.twilio.video;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins rooms inside this process, where the real SDK joins through Twilio's cloud. connect
 * decodes the token and then, on the main looper, adds this client to a static, lock-guarded map
 * from room name to clients. It makes a Participant for each earlier client and calls its own
 * onConnected; those clients' onParticipantConnected calls are queued and run afterwards.
 * disconnect removes the client and queues onParticipantDisconnected for the others, while a
 * client still connecting gets only onDisconnected. Every queued callback checks state again, so
 * it is dropped when the receiving client is not connected or does not yet list the sender.
 */
public class Room {

    // Connected clients by room name, in joining order.
    private static final Map<String, List<Room>> ROOMS = new HashMap<String, List<Room>>();

    private final ConnectOptions connectOptions;
    private final Listener listener;
    private final LocalParticipant localParticipant;
    private final Map<Room, Participant> participants = new LinkedHashMap<Room, Participant>();
    private String name;
    private String identity;
    private RoomState state = RoomState.CONNECTING;

    Room(ConnectOptions connectOptions, Listener listener) {
        this.connectOptions = connectOptions;
        this.listener = listener;
        this.localParticipant = new LocalParticipant(this, connectOptions.audioTracks, connectOptions.videoTracks);
    }

    public interface Listener {

        void onConnected(Room room);

        void onConnectFailure(Room room, TwilioException e);

        void onDisconnected(Room room, TwilioException e);

        void onParticipantConnected(Room room, Participant participant);

        void onParticipantDisconnected(Room room, Participant participant);

        void onRecordingStarted(Room room);

        void onRecordingStopped(Room room);
    }

    public String getName() {
        return name;
    }

    public RoomState getState() {
        return state;
    }

    public LocalParticipant getLocalParticipant() {
        return localParticipant;
    }

    public List<Participant> getParticipants() {
        return new ArrayList<Participant>(participants.values());
    }

    public void disconnect() {
        if (state == RoomState.DISCONNECTED) {
            return;
        }
        boolean wasConnected = state == RoomState.CONNECTED;
        state = RoomState.DISCONNECTED;
        if (wasConnected) {
            List<Room> others = leave();
            for (final Room other : others) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        Participant participant = other.participants.remove(Room.this);
                        if (other.state == RoomState.CONNECTED && participant != null) {
                            other.listener.onParticipantDisconnected(other, participant);
                        }
                    }
                });
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                participants.clear();
                listener.onDisconnected(Room.this, null);
            }
        });
    }

    void connect() {
        String token = connectOptions.accessToken;
        try {
            JSONObject grant = new JSONObject(new String(Base64.getUrlDecoder().decode(token), "UTF-8"));
            identity = grant.getString("identity");
            name = connectOptions.roomName != null ? connectOptions.roomName : grant.getString("room");
        } catch (Exception e) {
            state = RoomState.DISCONNECTED;
            final TwilioException failure = new TwilioException("Invalid access token: " + e.getMessage());
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnectFailure(Room.this, failure);
                }
            });
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (state != RoomState.CONNECTING) {
                    return;
                }
                List<Room> others = join();
                state = RoomState.CONNECTED;
                for (Room other : others) {
                    participants.put(other, new Participant(other));
                }
                for (final Room other : others) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (other.state == RoomState.CONNECTED && state == RoomState.CONNECTED
                                    && !other.participants.containsKey(Room.this)) {
                                Participant participant = new Participant(Room.this);
                                other.participants.put(Room.this, participant);
                                other.listener.onParticipantConnected(other, participant);
                            }
                        }
                    });
                }
                listener.onConnected(Room.this);
            }
        });
    }

    String getIdentity() {
        return identity;
    }

    /** Posts a track event to every other client of this room that sees this client as a participant. */
    void notifyParticipants(final TrackEvent event) {
        if (state != RoomState.CONNECTED) {
            return;
        }
        for (final Room other : others()) {
            post(new Runnable() {
                @Override
                public void run() {
                    Participant participant = other.participants.get(Room.this);
                    if (other.state == RoomState.CONNECTED && participant != null) {
                        event.deliver(participant);
                    }
                }
            });
        }
    }

    interface TrackEvent {
        void deliver(Participant participant);
    }

    private List<Room> join() {
        synchronized (ROOMS) {
            List<Room> clients = ROOMS.get(name);
            if (clients == null) {
                clients = new ArrayList<Room>();
                ROOMS.put(name, clients);
            }
            List<Room> others = new ArrayList<Room>(clients);
            clients.add(this);
            return others;
        }
    }

    private List<Room> leave() {
        synchronized (ROOMS) {
            List<Room> clients = ROOMS.get(name);
            clients.remove(this);
            if (clients.isEmpty()) {
                ROOMS.remove(name);
            }
            return new ArrayList<Room>(clients);
        }
    }

    private List<Room> others() {
        synchronized (ROOMS) {
            List<Room> others = new ArrayList<Room>(ROOMS.get(name));
            others.remove(this);
            return others;
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
