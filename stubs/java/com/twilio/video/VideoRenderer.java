// Stand-in for the video SDK's renderer interface (com.twilio.video.VideoRenderer): a marker for
// whatever a video track draws into. Nothing is drawn here.
package com.twilio.video;

public interface VideoRenderer {
}
