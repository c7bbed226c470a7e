package com.smart.customviews;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.smart.framework.SmartApplication;

/**
 * Text view that shows the app font (SmartApplication.FONT) once the application has set it. The
 * text style from XML (bold, italic) is kept, and setText is untouched so spans survive.
 */
public class SmartTextView extends AppCompatTextView {

    public SmartTextView(Context context) {
        super(context);
        SmartApplication.applyFont(this);
    }

    public SmartTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        SmartApplication.applyFont(this);
    }

    public SmartTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        SmartApplication.applyFont(this);
    }
}
