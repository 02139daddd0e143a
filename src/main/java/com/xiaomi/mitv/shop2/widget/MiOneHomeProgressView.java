/*
 * Draws a rounded progress bar directly in onDraw: a full-width background pill with a filled pill
 * over it, whose width is the progress percentage of the view's width. Separately, the state and
 * percent setters scale the whole view horizontally from its left edge. This lets a caller animate
 * the bar's reveal from zero to full width without changing the stored progress.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

public class MiOneHomeProgressView extends View{
    private static final String TAG = MiOneHomeProgressView.class.getCanonicalName();
    private Paint mPaint;
    private int mWidth;
    private int mHeight;
    private float mProgress; // unit is %
    public static final int STATE_START = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_END = 2;
    /**
     * Horizontal scale last passed to setPercent; drawing uses it only for logging.
     */
    private float mPercent = 0.0f;
    private int mState = STATE_START;

    public MiOneHomeProgressView(Context context) {
        super(context);
        init();
    }

    public MiOneHomeProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init(){
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // With the pivot at the left edge, setScaleX grows and shrinks the view from the left.
        setPivotX(0);
    }

    /**
     * Clamps to 0 to 100, e.g. 130 becomes 100 and -5 becomes 0; no redraw is requested here.
     */
    public void setProgress(int progress){
        if(progress >= 100)
            mProgress = 100;
        else if(progress < 0)
            mProgress = 0;
        else mProgress = progress;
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

        // Fill width from the percentage, e.g. width 200 and progress 37 give 74 pixels.
        int w1 = (int) (mWidth*mProgress/100f);
        Log.d(TAG, "onDraw mPercent: "+mPercent+" w1: "+w1+" mState: "+mState);
        if(w1 < 0)
            return;
        mPaint.setColor(getResources().getColor(R.color.mi_one_home_progress_bg));
        RectF r2 = new RectF();
        r2.left = 0;
        r2.top = 0;
        r2.right = mWidth;
        r2.bottom = mHeight;
        // A corner radius of half the height rounds the ends into semicircles.
        canvas.drawRoundRect(r2, mHeight/2, mHeight/2, mPaint);

        mPaint.setColor(getResources().getColor(R.color.mi_one_home_progress));

        RectF r1 = new RectF();
        r1.left = 0;
        r1.top = 0;
        r1.right = w1;
        r1.bottom = mHeight;
        canvas.drawRoundRect(r1, mHeight/2, mHeight/2, mPaint);
    }

    /**
     * START collapses the view to zero width and END restores full width; any other state leaves
     * the scale as it is.
     */
    public void setState(int state) {
        Log.d(TAG,"setState: "+state);
        mState = state;
        if(STATE_END == mState){
            setScaleX(1.0f);
        }else if(mState == STATE_START)
            setScaleX(0);
    }

    public int getState(){
        return mState;
    }

    /**
     * Switches to RUNNING and applies the value as horizontal scale, where 0.5 shows the left
     * half.
     */
    public void setPercent(float percent){
        mPercent = percent;
        mState = STATE_RUNNING;
        setScaleX(mPercent);
    }
}
