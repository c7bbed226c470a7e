// Stand-in for the video SDK's local participant (com.twilio.video.LocalParticipant): the tracks
// this client publishes in its room. Adding or removing a track is announced to the other clients
// of the room.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the tracks this client publishes. Where the real SDK signals Twilio's servers, this stub
 * queues a TrackEvent for each peer through Room.notifyParticipants, and that peer's Participant
 * then gains, loses or flags the matching remote track and calls its listener. Adding a track that
 * is already listed, or removing a video track that is not, returns false and sends nothing.
 * Events go out only while the room is connected. A peer that already maps the track gets no
 * second added callback.
 */
public class LocalParticipant {

    private final Room room;
    final List<LocalAudioTrack> audioTracks = new ArrayList<LocalAudioTrack>();
    final List<LocalVideoTrack> videoTracks = new ArrayList<LocalVideoTrack>();

    LocalParticipant(Room room, List<LocalAudioTrack> audioTracks, List<LocalVideoTrack> videoTracks) {
        this.room = room;
        for (LocalAudioTrack track : audioTracks) {
            this.audioTracks.add(track);
            track.publisher = this;
        }
        for (LocalVideoTrack track : videoTracks) {
            this.videoTracks.add(track);
            track.publisher = this;
        }
    }

    public boolean addVideoTrack(final LocalVideoTrack track) {
        if (videoTracks.contains(track)) {
            return false;
        }
        videoTracks.add(track);
        track.publisher = this;
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                if (!participant.videoTracks.containsKey(track)) {
                    VideoTrack videoTrack = new VideoTrack();
                    participant.videoTracks.put(track, videoTrack);
                    if (participant.listener != null) {
                        participant.listener.onVideoTrackAdded(participant, videoTrack);
                    }
                }
            }
        });
        return true;
    }

    public boolean addAudioTrack(final LocalAudioTrack track) {
        if (audioTracks.contains(track)) {
            return false;
        }
        audioTracks.add(track);
        track.publisher = this;
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                if (!participant.audioTracks.containsKey(track)) {
                    AudioTrack audioTrack = new AudioTrack();
                    participant.audioTracks.put(track, audioTrack);
                    if (participant.listener != null) {
                        participant.listener.onAudioTrackAdded(participant, audioTrack);
                    }
                }
            }
        });
        return true;
    }

    public boolean removeVideoTrack(final LocalVideoTrack track) {
        if (!videoTracks.remove(track)) {
            return false;
        }
        track.publisher = null;
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                VideoTrack videoTrack = participant.videoTracks.remove(track);
                if (videoTrack != null && participant.listener != null) {
                    participant.listener.onVideoTrackRemoved(participant, videoTrack);
                }
            }
        });
        return true;
    }

    void removeAudioTrack(final LocalAudioTrack track) {
        audioTracks.remove(track);
        track.publisher = null;
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                AudioTrack audioTrack = participant.audioTracks.remove(track);
                if (audioTrack != null && participant.listener != null) {
                    participant.listener.onAudioTrackRemoved(participant, audioTrack);
                }
            }
        });
    }

    void notifyEnabled(final LocalAudioTrack track, final boolean enabled) {
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                AudioTrack audioTrack = participant.audioTracks.get(track);
                if (audioTrack != null && participant.listener != null) {
                    if (enabled) {
                        participant.listener.onAudioTrackEnabled(participant, audioTrack);
                    } else {
                        participant.listener.onAudioTrackDisabled(participant, audioTrack);
                    }
                }
            }
        });
    }

    void notifyEnabled(final LocalVideoTrack track, final boolean enabled) {
        room.notifyParticipants(new Room.TrackEvent() {
            @Override
            public void deliver(Participant participant) {
                VideoTrack videoTrack = participant.videoTracks.get(track);
                if (videoTrack != null && participant.listener != null) {
                    if (enabled) {
                        participant.listener.onVideoTrackEnabled(participant, videoTrack);
                    } else {
                        participant.listener.onVideoTrackDisabled(participant, videoTrack);
                    }
                }
            }
        });
    }
}
