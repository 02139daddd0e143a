/*
 * Offers the same progress display and state API as MiOneHomeProgressView, but split into two
 * layers. This frame paints the background pill in dispatchDraw, and a full-size inner
 * MiOneHomeProgressBar child paints the filled part using the frame's size and progress fields.
 * The state and percent setters scale only the inner bar, so the reveal animation stretches the
 * fill from its left edge while the background stays at full width.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

public class MiOneHomeProgressViewV2 extends FrameLayout{
    private static final String TAG = MiOneHomeProgressViewV2.class.getCanonicalName();
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private float mProgress; // unit is %
    public static final int STATE_START = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_END = 2;
    private float mPercent = 0.0f;
    private int mState = STATE_START;
    /**
     * Reused on every draw so dispatchDraw allocates nothing.
     */
    private RectF mRectF;
    private MiOneHomeProgressBar mBar;

    public MiOneHomeProgressViewV2(Context context) {
        super(context);
        init(context);
    }

    public MiOneHomeProgressViewV2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context){
        // The bar fills the frame, so its width equals mWidth, which its onDraw uses for the fill.
        mBar = new MiOneHomeProgressBar(context);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mBar, params);
        mBar.setPivotX(0);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(getResources().getColor(R.color.mi_one_home_progress_bg));
        mRectF = new RectF();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        mRectF.left = 0;
        mRectF.top = 0;
        mRectF.right = mWidth;
        mRectF.bottom = mHeight;
        canvas.drawRoundRect(mRectF, mHeight / 2, mHeight / 2, mPaint);
        super.dispatchDraw(canvas);
    }

    /**
     * Clamps to 0 to 100 and invalidates only the bar, since the background does not depend on
     * progress.
     */
    public void setProgress(int progress){
        if(progress >= 100)
            mProgress = 100;
        else if(progress < 0)
            mProgress = 0;
        else mProgress = progress;
        mBar.invalidate();
    }

    /**
     * START collapses the fill to zero width and END restores it, without affecting the
     * background; any other state leaves the current scale.
     */
    public void setState(int state) {
        Log.d(TAG,"setState: "+state);
        mState = state;
        if(STATE_END == mState){
            mBar.setScaleX(1.0f);
        }else if(mState == STATE_START)
            mBar.setScaleX(0);
    }

    public int getState(){
        return mState;
    }

    /**
     * Scales only the fill, e.g. 0.5 shows the left half of its drawn width.
     */
    public void setPercent(float percent){
        mPercent = percent;
        mState = STATE_RUNNING;
        mBar.setScaleX(mPercent);
    }

    /**
     * An inner class so it can read the outer mWidth, mHeight and mProgress; it keeps its own
     * paint and rect.
     */
    class MiOneHomeProgressBar extends View {
        private Paint mPaint2;
        private RectF mRectF2;

        public MiOneHomeProgressBar(Context context) {
            super(context);
            mPaint2 = new Paint();
            mPaint2.setAntiAlias(true);
            mPaint2.setColor(getResources().getColor(R.color.mi_one_home_progress));
            mRectF2 = new RectF();
        }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Example: a 200-pixel frame at 37 percent gives a 74-pixel fill; the rounded ends use
            // half the frame height.
            int w1 = (int) (mWidth * mProgress / 100f);
            if (w1 < 0)
                return;
            mRectF2.left = 0;
            mRectF2.top = 0;
            mRectF2.right = w1;
            mRectF2.bottom = mHeight;
            canvas.drawRoundRect(mRectF2, mHeight / 2, mHeight / 2, mPaint2);
        }

    }
}
