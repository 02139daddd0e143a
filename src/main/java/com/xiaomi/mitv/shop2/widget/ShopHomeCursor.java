/*
 * A focus cursor that glides between positions on the shop home screen, changing its translation
 * and its layout size together. A static map links each cursor's parent to a weak reference to the
 * cursor, so other code can find the cursor for a container or fade out every cursor. mov2View
 * records the start and target, then either jumps there while fading in (if the cursor is mostly
 * transparent) or starts or retimes a single reusable ValueAnimator. The animator's update
 * listener interpolates position and size, and its end listener snaps to the exact target.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.WeakHashMap;

public class ShopHomeCursor extends FrameLayout {
    /**
     * The keys are parent views and the values are WeakReferences to cursors. Neither one keeps a
     * view alive.
     */
    static WeakHashMap CursorMap = new WeakHashMap();
    /**
     * Set true when the animator starts and false in onAnimationEnd. move() uses it to choose
     * between starting a new animation and retiming the running one.
     */
    boolean mIsMoving;
    private ValueAnimator mMoveAnimator;
    int mOriLayout[];
    int mOriPos[] = new int[2];
    int mTgtLayout[];
    int mTgtPos[] = new int[2];
    private static final String TAG = "Cursor";
    /**
     * Pixels per millisecond. It must be set through setSpeed before the first move, because the
     * duration is mDistance / mSpeed.
     */
    float mSpeed;
    /**
     * Fixed travel distance taken from the product item height. The duration does not depend on
     * how far the cursor actually moves.
     */
    int mDistance;
    
    public ShopHomeCursor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mOriLayout = new int[2];
        mTgtLayout = new int[2];
        mMoveAnimator = new ValueAnimator();
        mIsMoving = false;
        shopHomeCursorInit(context);
    }
    
    public ShopHomeCursor(Context context) {
        super(context);
        mOriLayout = new int[2];
        mTgtLayout = new int[2];
        mMoveAnimator = new ValueAnimator();
        mIsMoving = false;
        shopHomeCursorInit(context);
    }

    /**
     * Returns null if no cursor has been attached under this parent, or if the cursor has been
     * garbage collected.
     */
    public static ShopHomeCursor getCursor(ViewParent parent) {
        WeakReference weakRef = (WeakReference)CursorMap.get(parent);
        if (weakRef != null)
            return (ShopHomeCursor)weakRef.get();
        else
            return null;
    }

    public static void hideAllCursor() {
        WeakReference weakRef;
        ShopHomeCursor cursor;
        for (Iterator iterator = CursorMap.values().iterator(); iterator.hasNext();) {
            weakRef = (WeakReference)iterator.next();
            cursor = (ShopHomeCursor)weakRef.get();
            if (cursor != null) {
                float alpha = cursor.getAlpha();
                // Only cursors that are more than 10% visible are faded, so ones already hidden
                // get no new animation.
                if (alpha > 0.1F)
                    cursor.animate().alpha(0.0F);
            }
        }

    }

    private void move() {
        if (mIsMoving) {
            // Retimes the running animation instead of starting a second one. For example,
            // distance 200 and speed 2 give 110 ms, and the play time is set back to 10 ms. Since
            // mov2View has just reset the start to the current translation, the cursor turns
            // toward the new target from where it is.
            int newDuration = (int)((float)mDistance / mSpeed + 10F);
            Log.d("Cursor", (new StringBuilder()).append("move newDuration: ").append(newDuration).toString());
            mMoveAnimator.setDuration(newDuration);
            mMoveAnimator.setCurrentPlayTime(10L);
        } else {
            // Distance 200 and speed 2 give a first move of 100 ms.
            mMoveAnimator.setDuration((int)((float)mDistance / mSpeed));
            mIsMoving = true;
            mMoveAnimator.start();
        }
    }

    public void mov2View(int tgtLeft, int tgtTop, int tgtWidth, int tgtHeight) {
        // The start is the current translation, which may be partway through an earlier move, so a
        // retarget has no jump.
        mOriPos[0] = (int)getTranslationX();
        mOriPos[1] = (int)getTranslationY();
        mTgtPos[0] = tgtLeft;
        mTgtPos[1] = tgtTop;
        android.view.ViewGroup.LayoutParams params = getLayoutParams();
        mOriLayout[0] = params.width;
        mOriLayout[1] = params.height;
        mTgtLayout[0] = tgtWidth;
        mTgtLayout[1] = tgtHeight;
        // A cursor that is mostly invisible jumps straight to the target and fades in. The glide
        // is only shown while the cursor is visible.
        if (getAlpha() < 0.5F) {
            setTranslationX(mTgtPos[0]);
            setTranslationY(mTgtPos[1]);
            params.width = mTgtLayout[0];
            params.height = mTgtLayout[1];
            setLayoutParams(params);
            animate().alpha(1.0F);
        } else {
            move();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers under the current parent, which replaces any earlier cursor for that parent.
        CursorMap.put(getParent(), new WeakReference(this));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setSpeed(float f) {
        mSpeed = f;
    }

    protected void shopHomeCursorInit(Context context) {
        mDistance = context.getResources().getDimensionPixelSize(R.dimen.productitem_height);
        // The animated value itself is not used. The listeners read getAnimatedFraction instead.
        mMoveAnimator.setFloatValues(new float[] {
            0.0F, 1.0F
        });
        mMoveAnimator.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Snaps to the exact target, because the last update frame may have truncated the
                // size to int.
                mIsMoving = false;
                setTranslationX(mTgtPos[0]);
                setTranslationY(mTgtPos[1]);
                // The layout is only set again when the size really changes, so a move that keeps
                // the same size does not request layout.
                if (mTgtLayout[0] != mOriLayout[0] || mTgtLayout[1] != mOriLayout[1]) {
                    android.view.ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = mTgtLayout[0];
                    params.height = mTgtLayout[1];
                    setLayoutParams(params);
                }
            }

        });
        mMoveAnimator.addUpdateListener(new android.animation.ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float percent = animation.getAnimatedFraction();
                // Linear blend from start to target. For example, start x 100, target 300 and
                // fraction 0.5 give x 200.
                float curX = (float)mOriPos[0] + (float)(mTgtPos[0] - mOriPos[0]) * percent;
                setTranslationX(curX);
                float curY = (float)mOriPos[1] + (float)(mTgtPos[1] - mOriPos[1]) * percent;
                setTranslationY(curY);
                if (mTgtLayout[0] != mOriLayout[0] || mTgtLayout[1] != mOriLayout[1]) {
                    int curWidth = (int)((float)mOriLayout[0] + (float)(mTgtLayout[0] - mOriLayout[0]) * percent);
                    int curHeight = (int)((float)mOriLayout[1] + (float)(mTgtLayout[1] - mOriLayout[1]) * percent);
                    android.view.ViewGroup.LayoutParams params = getLayoutParams();
                    params.width = curWidth;
                    params.height = curHeight;
                    setLayoutParams(params);
                }
            }

        });
    }





}
