// Stand-in for the video SDK's camera capturer (com.twilio.video.CameraCapturer): no camera is
// opened; it only remembers which camera is selected.
package com.twilio.video;

import android.content.Context;

public class CameraCapturer implements VideoCapturer {

    public enum CameraSource {
        FRONT_CAMERA,
        BACK_CAMERA
    }

    private CameraSource cameraSource;

    public CameraCapturer(Context context, CameraSource cameraSource) {
        this.cameraSource = cameraSource;
    }

    public CameraSource getCameraSource() {
        return cameraSource;
    }

    public void switchCamera() {
        cameraSource = cameraSource == CameraSource.FRONT_CAMERA
                ? CameraSource.BACK_CAMERA : CameraSource.FRONT_CAMERA;
    }
}
