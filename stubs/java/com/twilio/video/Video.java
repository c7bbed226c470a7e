// Stand-in for the video calling SDK entry point (com.twilio.video.Video): no media server, camera
// or renderer. Rooms live in this process only; see Room for how clients of one room meet.
package com.twilio.video;

import android.content.Context;

public class Video {

    private Video() {
    }

    /**
     * Returns a Room in state CONNECTING at once. Joining happens on the main looper, where the
     * listener then gets onConnected, or onConnectFailure when the token cannot be decoded.
     * A test becomes another participant by calling this with its own token for the same room.
     */
    public static Room connect(Context context, ConnectOptions connectOptions, Room.Listener listener) {
        Room room = new Room(connectOptions, listener);
        room.connect();
        return room;
    }

    // This stand-in writes no SDK log, so the levels have nothing to filter.
    public static void setLogLevel(LogLevel level) {
    }

    public static void setModuleLogLevel(LogModule module, LogLevel level) {
    }
}
