// Stand-in for the video SDK's error type (com.twilio.video.TwilioException), handed to
// Room.Listener.onConnectFailure when a room cannot be joined.
package com.twilio.video;

public class TwilioException extends Exception {

    public TwilioException(String message) {
        super(message);
    }
}
