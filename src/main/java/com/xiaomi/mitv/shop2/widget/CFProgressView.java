/*
 * Draws a horizontal progress bar as a red filled part and a grey remainder with a gap between
 * them. The width and height come from onSizeChanged, and the gap is a dimension resource.
 * setProgress clamps to 0..100 but doesn't redraw by itself.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class CFProgressView extends View{
    
    private float mProgress;
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private int mGap;
    
    public CFProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CFProgressView(Context context) {
        super(context);
        init();
    }
    
    private void init() {
        mPaint = new Paint();
        mGap = getResources().getDimensionPixelSize(R.dimen.cf_progress_gap);
    }
    
    /**
     * Clamps to 0..100, so for example 150 is stored as 100 and -5 as 0.
     */
    public void setProgress(int progress) {
        if(progress >= 100) {
            mProgress = 100;
        }else if(progress < 0) {
            mProgress = 0;
        }else {
            mProgress = progress;
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        Log.i("CFProgressView", "mWidth: " + mWidth);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: width 400, progress 50 and gap 4 give w1 200 and w2 204, so red covers 0-200
        // and grey covers 204-400.
        int w1 = (int) (mWidth * mProgress / 100);
        int w2 = w1 + mGap;
        // With width 400 and gap 4, progress 99 gives w2 400, so the bar is drawn all red with no
        // gap.
        if(w2 >= mWidth) {// reaches the full width of the view
            w1 = mWidth;
            w2 = mWidth;
        }
        // At progress 0, w2 equals the gap, so both edges reset to 0 and only grey is drawn across
        // the full width.
        if(w2 <= mGap) {// no progress
            w1 = 0;
            w2 = 0;
        }
        Log.i("CFProgressView", "onDraw: w1: " + w1 + " w2: " + w2 + " mWidth: " + mWidth);
        if(w1 >= 0) {
            mPaint.setColor(getResources().getColor(R.color.cf_text_red));
            canvas.drawRect(0, 0, w1, mHeight, mPaint);
        }
        if(w2 <  mWidth) {
            mPaint.setColor(getResources().getColor(R.color.cf_text_grey));
            canvas.drawRect(w2, 0, mWidth, mHeight, mPaint);
        }
    }
}
