package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.smart.framework.SmartApplication;

/**
 * Button that shows the app font (SmartApplication.FONT) once the application has set it. The
 * text style from XML (bold, italic) is kept, and setText is untouched so spans survive.
 */
public class SmartButton extends AppCompatButton {

    public SmartButton(Context context) {
        super(context);
        SmartApplication.applyFont(this);
    }

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        SmartApplication.applyFont(this);
    }

    public SmartButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SmartApplication.applyFont(this);
    }
}
