package com.xiaomi.mitv.shop2.widget;

import android.view.View;

/**
 * Moves the owning view horizontally by interpolating its translationX.
 */
public class MoveAnimatorType {
    private boolean mIsMove;
    public float mOriginX; // the original translationX
    public float mTargetX; // the aim translationX
    private View mOwnView;

    public MoveAnimatorType(final View aOwnView) {
        this.mOwnView = aOwnView;
        mIsMove = false;
        mOriginX = 0;
        mTargetX = 0;
    }

    // the original and aim translationX will get new values
    public void init(final float aOffset, final boolean aNeed2Reset) {
        if (aNeed2Reset) {
            reset();
        }
        // Origin is re-read on every call, so interpolation continues from wherever the view
        // currently is.
        mOriginX = mOwnView.getTranslationX();
        if (mIsMove) {
            // if it is moving
            mTargetX += aOffset;
        } else {
            // not in moving
            mIsMove = true;
            mTargetX = mOriginX + aOffset;
        }
    }

    public float getMovingOffset() {
        return Math.abs(mTargetX - mOwnView.getTranslationX());
    }

    /**
     * aFraction runs from 0 at the origin to 1 at the target. It is ignored when no move is set
     * up.
     */
    public void startMove(float aFraction) {
        if (mIsMove) {
            float tempY = mOriginX + (mTargetX - mOriginX) * aFraction;
            mOwnView.setTranslationX(tempY);
        }
    }

    /**
     * Snaps to the exact target so rounding in the last frame cannot leave the view short, then
     * clears state.
     */
    public void endMove() {
        if (mIsMove) {
            mOwnView.setTranslationX(mTargetX);
        }
        reset();
    }

    public void reset() {
        // reset the original and aim translationX
        mIsMove = false;
        mOriginX = 0;
        mTargetX = 0;
    }

    public boolean isMoving() {
        return mIsMove;
    }
}
