/*
 * Shows a drawable that starts fitted and centred in the view, and lets pinch and one-finger drag
 * change a single Matrix applied through ScaleType.MATRIX. fitImage resets that matrix and records
 * the fit scale whenever the image or the view size changes, so any zoom is lost at that point.
 * Pinches go through the ScaleGestureDetector and drags through onTouchEvent; both change the
 * matrix, then call keepInBounds, then setImageMatrix, in that order. The zoom stays between the
 * fit scale and MAX_ZOOM times it.
 */
package com.smart.customviews;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Image view that fits its image to the view and lets the user pinch to zoom (1x to 4x of the fit)
 * and drag the zoomed image. The image edges never move inside the view.
 */
public class TouchImageView extends AppCompatImageView {

    private static final float MAX_ZOOM = 4f;

    private Matrix imageMatrix;
    private ScaleGestureDetector scaleDetector;
    /**
     * Scale at which the image just fits; it is the zoom floor, and at this scale dragging is off.
     */
    private float baseScale = 1f;
    private float lastX;
    private float lastY;
    /**
     * Finger whose motion drives the drag, so a second finger landing does not make the image
     * jump.
     */
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;

    public TouchImageView(Context context) {
        super(context);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float current = getCurrentScale();
                float factor = detector.getScaleFactor();
                // The wanted scale is clamped to between baseScale and 4 x baseScale, and the
                // factor is then recomputed from it: with base 0.5, current 1.8 and a factor of
                // 1.5, the request of 2.7 is held to 2.0, and the matrix is scaled by 2.0/1.8.
                float target = Math.max(baseScale, Math.min(baseScale * MAX_ZOOM, current * factor));
                factor = target / current;
                // Scaling about the pinch focus keeps the point between the fingers in place until
                // keepInBounds shifts it.
                imageMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                keepInBounds();
                setImageMatrix(imageMatrix);
                return true;
            }
        });
        fitImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The constructor of the superclass may set an image before init has run.
        if (imageMatrix != null) {
            // Any new image starts again from the fitted view.
            fitImage();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Layout gives the first real size here; during init, width and height are still 0 and
        // fitImage returns early.
        fitImage();
    }

    /**
     * Scales the image to fit the view and centres it.
     */
    private void fitImage() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth <= 0 || viewHeight <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float dw = drawable.getIntrinsicWidth();
        float dh = drawable.getIntrinsicHeight();
        // The smaller ratio fits the whole image: a 1000x500 image in a 500x500 view gets 0.5, so
        // it is drawn 500x250 and moved 125px down to centre it.
        baseScale = Math.min(viewWidth / dw, viewHeight / dh);
        imageMatrix.reset();
        imageMatrix.setScale(baseScale, baseScale);
        imageMatrix.postTranslate((viewWidth - dw * baseScale) / 2f, (viewHeight - dh * baseScale) / 2f);
        setImageMatrix(imageMatrix);
    }

    private float getCurrentScale() {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        // The scale is uniform, so the X entry alone gives the zoom.
        return values[Matrix.MSCALE_X];
    }

    /**
     * Centres an image side smaller than the view; otherwise keeps its edges outside the view.
     */
    private void keepInBounds() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        imageMatrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // In a 500px-wide view, an image 400 wide with its left edge at 30 is moved by 50-30 = 20
        // to centre it; one 800 wide with its left edge at 40 is moved by -40 so that edge meets
        // the view's edge.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        imageMatrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector first so it can track a pinch; the switch below handles
        // only the drag.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // No drag happens during a pinch or at the fit scale, but the last position is
                // still updated, so a later drag starts from here without a jump.
                if (!scaleDetector.isInProgress() && getCurrentScale() > baseScale) {
                    imageMatrix.postTranslate(x - lastX, y - lastY);
                    keepInBounds();
                    setImageMatrix(imageMatrix);
                }
                lastX = x;
                lastY = y;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                if (event.getPointerId(index) == activePointerId) {
                    // When the tracked finger lifts, the drag passes to another finger still down:
                    // index 1 if index 0 lifted, otherwise index 0.
                    int newIndex = index == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            default:
                break;
        }
        // Returning true claims the whole gesture, so the view keeps getting move and up events
        // after the down.
        return true;
    }
}
