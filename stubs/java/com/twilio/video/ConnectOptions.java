// Stand-in for the video SDK's connect options (com.twilio.video.ConnectOptions): access token,
// room name and the local tracks to publish. Builder methods change the builder and return it.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives Room the token, room name and track lists to decode and publish; build copies both lists,
 * so a list changed after build has no effect on the room.
 */
public class ConnectOptions {

    final String accessToken;
    final String roomName;
    final List<LocalAudioTrack> audioTracks;
    final List<LocalVideoTrack> videoTracks;

    private ConnectOptions(Builder builder) {
        accessToken = builder.accessToken;
        roomName = builder.roomName;
        audioTracks = new ArrayList<LocalAudioTrack>(builder.audioTracks);
        videoTracks = new ArrayList<LocalVideoTrack>(builder.videoTracks);
    }

    public static class Builder {

        private final String accessToken;
        private String roomName;
        private List<LocalAudioTrack> audioTracks = new ArrayList<LocalAudioTrack>();
        private List<LocalVideoTrack> videoTracks = new ArrayList<LocalVideoTrack>();

        public Builder(String accessToken) {
            this.accessToken = accessToken;
        }

        public Builder roomName(String roomName) {
            this.roomName = roomName;
            return this;
        }

        public Builder audioTracks(List<LocalAudioTrack> audioTracks) {
            this.audioTracks = audioTracks;
            return this;
        }

        public Builder videoTracks(List<LocalVideoTrack> videoTracks) {
            this.videoTracks = videoTracks;
            return this;
        }

        public ConnectOptions build() {
            return new ConnectOptions(this);
        }
    }
}
