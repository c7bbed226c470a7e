package com.prisalin;

import android.content.Context;

import com.twilio.video.CameraCapturer;
import com.twilio.video.VideoCapturer;

/**
 * Holds the camera capturer that the video call screens hand to LocalVideoTrack.create. The
 * selected camera source follows switchCamera, so the screens can set the preview mirroring.
 */
public class CameraCapturerCompat {

    private final CameraCapturer cameraCapturer;

    public CameraCapturerCompat(Context context, CameraCapturer.CameraSource cameraSource) {
        cameraCapturer = new CameraCapturer(context, cameraSource);
    }

    public VideoCapturer getVideoCapturer() {
        return cameraCapturer;
    }

    public CameraCapturer.CameraSource getCameraSource() {
        return cameraCapturer.getCameraSource();
    }

    public void switchCamera() {
        cameraCapturer.switchCamera();
    }
}
