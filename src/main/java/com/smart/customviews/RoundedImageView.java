/*
 * Draws the view's drawable inside a circle that fills the smaller side of the padded area, with a
 * stroked ring on top. onDraw gets a bitmap from toBitmap, sets a shader matrix that scales and
 * centres it, then paints the image circle and the ring. Paints, matrix and border width are set
 * once in init and reused on every draw.
 */
package com.smart.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Image view drawn as a circle (the image centre-cropped into it) with a border ring. The border
 * colour is set with setBorderColor.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix shaderMatrix = new Matrix();
    private float borderWidth;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The border is 2dp in pixels, for example 6px at density 3; onDraw also uses this width
        // to shrink the circles.
        borderWidth = 2 * getResources().getDisplayMetrics().density;
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(Color.WHITE);
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // With no image, or padding that leaves no room, nothing is drawn and no bitmap is made.
        if (drawable == null || width <= 0 || height <= 0) {
            return;
        }
        Bitmap bitmap = toBitmap(drawable, width, height);
        if (bitmap == null) {
            return;
        }

        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        // A 100x60 content area gives radius 30, centred in the middle of that area.
        float radius = Math.min(width, height) / 2f;

        // Centre-crop the bitmap onto the circle.
        float scale = Math.max(2 * radius / bitmap.getWidth(), 2 * radius / bitmap.getHeight());
        // The larger ratio makes the bitmap cover the circle's square: a 200x100 bitmap with
        // radius 30 gets max(0.3, 0.6) = 0.6, so it is drawn 120x60 and centred, with its sides
        // cut equally.
        shaderMatrix.reset();
        shaderMatrix.setScale(scale, scale);
        shaderMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(shaderMatrix);
        imagePaint.setShader(shader);

        // Both circles use radius minus half the border, so the stroke, which is centred on its
        // path, ends at the edge of the content box.
        canvas.drawCircle(cx, cy, radius - borderWidth / 2f, imagePaint);
        if (borderWidth > 0) {
            canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
        }
    }

    /**
     * A non-bitmap drawable is drawn into a new bitmap at its intrinsic size, or at the content
     * size when it reports none; if that allocation fails, null is returned and onDraw draws
     * nothing.
     */
    private static Bitmap toBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                return bitmap;
            }
        }
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : width;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : height;
        try {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (Throwable e) {
            return null;
        }
    }
}
