/*
 * A floating action button with no behaviour of its own: each of its three constructors passes its
 * arguments straight to the matching superclass constructor, so it works both from XML inflation
 * and from code.
 */
package com.smart.customviews;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;

/**
 * The app's floating action button; a plain design-library FloatingActionButton.
 */
public class FloatingActionButtonCustom extends FloatingActionButton {

    public FloatingActionButtonCustom(Context context) {
        super(context);
    }

    public FloatingActionButtonCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButtonCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
