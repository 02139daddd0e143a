/*
 * An ImageView that plays its AnimationDrawable and reports the animation's progress to a
 * listener. startFrameAnimation adds up the frame durations and records the start time. Each later
 * onDraw compares the elapsed wall-clock time with that total. It calls onUpdate with a 0 to 1
 * fraction while time remains, and calls onEnd once the total has passed.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class FrameAniImageView extends ImageView {

    /**
     * Start time in milliseconds. The value -1 means no animation is being tracked, and onDraw
     * sets it back to -1 after onEnd so that onEnd fires only once per start.
     */
    private long mFrameAniStartTime = -1;
    private int mFrameAniDuration;
    private OnFrameAniListener mListener;

    public interface OnFrameAniListener {
        void onStart();

        void onUpdate(float progress);

        void onEnd();
    }

    public FrameAniImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FrameAniImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FrameAniImageView(Context context) {
        super(context);
    }

    public void setOnFrameAnimationListener(OnFrameAniListener listener) {
        mListener = listener;
    }

    public void startFrameAnimation() {

        mFrameAniDuration = 0;
        // The drawable must be an AnimationDrawable or null. With null the total stays 0, so
        // onStart still fires but onDraw never reports progress or an end.
        AnimationDrawable anim = (AnimationDrawable) getDrawable();
        if (anim != null) {
            for (int i = 0; i < anim.getNumberOfFrames(); i++) {
                mFrameAniDuration += anim.getDuration(i);
            }
            anim.start();
        }
        mFrameAniStartTime = System.currentTimeMillis();

        if (mListener != null) {
            mListener.onStart();
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mListener != null) {
            if (mFrameAniStartTime > 0 && mFrameAniDuration > 0) {
                final long passTime = System.currentTimeMillis() - mFrameAniStartTime;
                if (passTime < mFrameAniDuration) {
                    // For example, frames of 100, 100 and 200 ms give a total of 400 ms, so 100 ms
                    // after the start this reports 0.25.
                    float fraction = (float) passTime / (float) mFrameAniDuration;
                    mListener.onUpdate(fraction);
                } else {
                    mListener.onEnd();
                    mFrameAniStartTime = -1;
                }
            }
        }
    }
}
