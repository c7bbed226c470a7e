// Stand-in for the video SDK's remote audio track (com.twilio.video.AudioTrack): the audio a
// participant publishes, as another client sees it. No sound is carried.
package com.twilio.video;

public class AudioTrack {

    AudioTrack() {
    }
}
