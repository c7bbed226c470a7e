// Stand-in for the video SDK's room state enum (com.twilio.video.RoomState).
package com.twilio.video;

public enum RoomState {
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
