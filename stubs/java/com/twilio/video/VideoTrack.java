// Stand-in for the video SDK's remote video track (com.twilio.video.VideoTrack): the video a
// participant publishes, as another client sees it. It keeps the renderers; no frames are drawn.
package com.twilio.video;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {

    private final List<VideoRenderer> renderers = new ArrayList<VideoRenderer>();

    VideoTrack() {
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    public void removeRenderer(VideoRenderer renderer) {
        renderers.remove(renderer);
    }
}
