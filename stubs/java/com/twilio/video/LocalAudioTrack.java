// Stand-in for the video SDK's local audio track (com.twilio.video.LocalAudioTrack): no microphone
// is opened. Enabling, disabling and releasing a published track is announced to the other
// clients of the room.
package com.twilio.video;

import android.content.Context;

public class LocalAudioTrack {

    private boolean enabled;
    LocalParticipant publisher;

    private LocalAudioTrack(boolean enabled) {
        this.enabled = enabled;
    }

    public static LocalAudioTrack create(Context context, boolean enabled) {
        return new LocalAudioTrack(enabled);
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

    public void release() {
        if (publisher != null) {
            publisher.removeAudioTrack(this);
        }
    }
}
