// Stand-in for the video SDK's render view (com.twilio.video.VideoView): a plain View that tracks
// can be rendered into; it draws no frames and only keeps the mirror setting.
package com.twilio.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class VideoView extends View implements VideoRenderer {

    private boolean mirror;

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }
}
