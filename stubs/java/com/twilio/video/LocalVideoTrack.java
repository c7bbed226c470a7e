// Stand-in for the video SDK's local video track (com.twilio.video.LocalVideoTrack): no frames are
// captured or drawn; it keeps its capturer and renderers. Enabling, disabling and releasing a
// published track is announced to the other clients of the room.
package com.twilio.video;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LocalVideoTrack {

    private final VideoCapturer videoCapturer;
    private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();
    private boolean enabled;
    LocalParticipant publisher;

    private LocalVideoTrack(boolean enabled, VideoCapturer videoCapturer) {
        this.enabled = enabled;
        this.videoCapturer = videoCapturer;
    }

    public static LocalVideoTrack create(Context context, boolean enabled, VideoCapturer videoCapturer) {
        return new LocalVideoTrack(enabled, videoCapturer);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void enable(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (publisher != null) {
            publisher.notifyEnabled(this, enabled);
        }
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }

    public List<VideoRenderer> getRenderers() {
        return new ArrayList<VideoRenderer>(renderers);
    }

    public void release() {
        renderers.clear();
        if (publisher != null) {
            publisher.removeVideoTrack(this);
        }
    }
}
