package com.prisalin;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

/**
 * The seek bar of the audio message rows. AppCompatSeekBar already reports fromUser only for
 * touches and key presses, not for setProgress(int).
 */
public class SeekBarCompat extends AppCompatSeekBar {

    public SeekBarCompat(Context context) {
        super(context);
    }

    public SeekBarCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarCompat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
