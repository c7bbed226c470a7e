// Stand-in for the video SDK's remote participant (com.twilio.video.Participant): another client
// of the same in-process room, as one client sees it. Its track lists follow the tracks the other
// client publishes; changes arrive through Participant.Listener on the main looper.
package com.twilio.video;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Participant {

    private final String identity;
    final Map<LocalAudioTrack, AudioTrack> audioTracks = new LinkedHashMap<LocalAudioTrack, AudioTrack>();
    final Map<LocalVideoTrack, VideoTrack> videoTracks = new LinkedHashMap<LocalVideoTrack, VideoTrack>();
    Listener listener;

    Participant(Room client) {
        identity = client.getIdentity();
        LocalParticipant published = client.getLocalParticipant();
        for (LocalAudioTrack track : published.audioTracks) {
            audioTracks.put(track, new AudioTrack());
        }
        for (LocalVideoTrack track : published.videoTracks) {
            videoTracks.put(track, new VideoTrack());
        }
    }

    public interface Listener {

        void onAudioTrackAdded(Participant participant, AudioTrack audioTrack);

        void onAudioTrackRemoved(Participant participant, AudioTrack audioTrack);

        void onVideoTrackAdded(Participant participant, VideoTrack videoTrack);

        void onVideoTrackRemoved(Participant participant, VideoTrack videoTrack);

        void onAudioTrackEnabled(Participant participant, AudioTrack audioTrack);

        void onAudioTrackDisabled(Participant participant, AudioTrack audioTrack);

        void onVideoTrackEnabled(Participant participant, VideoTrack videoTrack);

        void onVideoTrackDisabled(Participant participant, VideoTrack videoTrack);
    }

    public String getIdentity() {
        return identity;
    }

    public List<VideoTrack> getVideoTracks() {
        return new ArrayList<VideoTrack>(videoTracks.values());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
