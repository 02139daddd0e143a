/*
 * Draws a horizontal bar split at a percentage. The left part uses the fill colour, blue by
 * default or set by setColor, and the rest is grey. setProgress stores the clamped percent,
 * onSizeChanged records the size, and onDraw combines them.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

/**
 * 小米1官方GIFT定制版进度条
 */
public class MiOneProgressView extends View {

    private Paint mPaint;
    private int mColor;
    private int mHeight;
    private int mWidth;
    private float mProgress;

    public MiOneProgressView(Context context) {
        super(context);
        init();
    }

    public MiOneProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mColor = getResources().getColor(R.color.mi_one_progress_blue);
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0. The value appears on the next
        // draw.
        if (progress >= 100) {
            mProgress = 100f;
        } else if (progress < 0) {
            mProgress = 0f;
        } else {
            mProgress = progress;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Split point in pixels, e.g. width 200 and progress 30 give 60, so 0–60 is filled and
        // 60–200 is grey.
        int w1 = (int) (mWidth * mProgress / 100f);
        if (w1 >= 0) {
            mPaint.setColor(mColor);
            canvas.drawRect(0, 0, w1, mHeight, mPaint);
            mPaint.setColor(getResources().getColor(R.color.cf_text_grey));
            canvas.drawRect(w1, 0, mWidth, mHeight, mPaint);
        }
    }

}
