package com.smart.customviews;

import android.content.Context;
import android.graphics.Typeface;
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
        applyFont();
    }

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont();
    }

    public SmartButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont();
    }

    private void applyFont() {
        if (SmartApplication.REF_SMART_APPLICATION != null && SmartApplication.REF_SMART_APPLICATION.FONT != null) {
            Typeface current = getTypeface();
            setTypeface(SmartApplication.REF_SMART_APPLICATION.FONT, current == null ? Typeface.NORMAL : current.getStyle());
        }
    }
}
