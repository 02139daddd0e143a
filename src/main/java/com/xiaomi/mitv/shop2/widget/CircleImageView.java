/*
 * Wraps ImageView drawing in an optional circular clip. setCutCircle switches the clip and
 * redraws, while setCenterCut only changes the scale type, so the two settings are independent and
 * can be combined.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that can clip its content to the largest circle centred in it (setCutCircle) and
 * can fill itself with the centre of the image (setCenterCut, a centre crop).
 */
public class CircleImageView extends ImageView {
    /**
     * When false, onDraw defers entirely to ImageView with no clip.
     */
    private boolean mCutCircle = false;
    /**
     * Reset and reused on every clipped draw, so no path is allocated per frame.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setCutCircle(boolean cutCircle) {
        // Invalidates only on a real change, so repeated calls with the same value cause no
        // redraw.
        if (mCutCircle != cutCircle) {
            mCutCircle = cutCircle;
            invalidate();
        }
    }

    public void setCenterCut(boolean centerCut) {
        setScaleType(centerCut ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mCutCircle) {
            super.onDraw(canvas);
            return;
        }
        // Content box inside the padding: a 200x120 view with 10 padding on each side gives
        // 180x100, a radius of 50 and a centre at (100, 60).
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) / 2f;
        mClipPath.reset();
        mClipPath.addCircle(getPaddingLeft() + width / 2f, getPaddingTop() + height / 2f, radius,
                Path.Direction.CW);
        // Saving and restoring around the clip keeps the circle from affecting anything drawn on
        // this canvas after the image.
        int saveCount = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }
}
