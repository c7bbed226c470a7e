// Stand-in for the video SDK's capturer interface (com.twilio.video.VideoCapturer): a marker for
// the source a LocalVideoTrack is made from. No frames are captured here.
package com.twilio.video;

public interface VideoCapturer {
}
