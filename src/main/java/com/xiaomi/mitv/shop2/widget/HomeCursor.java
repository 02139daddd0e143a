/*
 * Positions a frame view over a target rectangle inside its parent by snapping its translation and
 * layout size to the target. Each instance registers itself on attach in a static map keyed by its
 * parent, so other code can fetch it with getCursor(parent). A move call cancels any running
 * property animation and resets or animates the scale. It also fades the frame back in when it is
 * mostly transparent.
 */
package com.xiaomi.mitv.shop2.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class HomeCursor extends FrameLayout {

	private static final String TAG = HomeCursor.class.getCanonicalName();
    int mOriPos[]=new int[2];
    int mTgtPos[]=new int[2];
    int mOriLayout[]=new int[2];
    int mTgtLayout[]=new int[2];
    float mSpeed;
    int mDistance;

    /**
     * Both key and value are weak, so an entry disappears once its parent is no longer referenced
     * elsewhere, and a cursor can be collected even while its parent lives; a later attach under
     * the same parent replaces the earlier entry.
     */
    static WeakHashMap<ViewParent, WeakReference<HomeCursor>> CursorMap = new WeakHashMap<ViewParent, WeakReference<HomeCursor>>();

    public HomeCursor(Context aContext) {
        super(aContext);
        HomeCursorInit(aContext);
    }

    /**
     * Returns null when no cursor was attached under this parent or the registered cursor has been
     * collected.
     */
    public static HomeCursor getCursor(ViewParent aParent){
        WeakReference<HomeCursor> theCursor = CursorMap.get(aParent);
        return theCursor!=null ? theCursor.get() : null;
    }

    /**
     * Empty hook run by both constructors after FrameLayout setup, so subclasses can add their own
     * initialisation.
     */
    protected void HomeCursorInit(Context aContext){
    }

    public HomeCursor(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        HomeCursorInit(aContext);
    }

    @Override
    protected void onAttachedToWindow(){
    	super.onAttachedToWindow();
        // Keys the cursor by the parent it has once attached; detaching does not remove the entry.
        CursorMap.put(getParent(), new WeakReference<HomeCursor>(this));
    }

    public void setSpeed(float aSpeed){
        mSpeed = aSpeed;
    }

    public void mov2View(int targetX, int targetY, int tgtWidth, int tgtHeight){
        move2ViewInternal(targetX,targetY,tgtWidth,tgtHeight);
        // Stops any earlier fade or scale still in flight so it cannot overwrite the scale reset
        // below.
        animate().cancel();
        setScaleX(1.0f);
        setScaleY(1.0f);
        // Only a frame under half opacity is faded back to full; otherwise alpha is left as is.
        if (getAlpha()<0.5f) {
            animate().alpha(1.0f);
        }
    }

    private void move2ViewInternal(int targetX, int targetY, int tgtWidth, int tgtHeight){
        // Position and size are applied immediately, not animated; the mOri arrays keep the
        // pre-move values and the mTgt arrays the requested ones.
        mOriPos[0] = (int) getTranslationX();
        mOriPos[1] = (int) getTranslationY();
        mTgtPos[0] = targetX;
        mTgtPos[1] = targetY;

        ViewGroup.LayoutParams lp = getLayoutParams();
        mOriLayout[0] = lp.width;
        mOriLayout[1] = lp.height;
        mTgtLayout[0] = tgtWidth;
        mTgtLayout[1] = tgtHeight;
        if (mTgtPos[0] != (int)getTranslationX()) {
            setTranslationX(mTgtPos[0]);
        }
        if (mTgtPos[1] != (int)getTranslationY()) {
            setTranslationY(mTgtPos[1]);
        }
        // Layout params are reassigned only when width or height changes, since setLayoutParams
        // requests a new layout pass; moving from 200x100 to 200x100 changes only the translation.
        if (mTgtLayout[0] != mOriLayout[0] || mTgtLayout[1] != mOriLayout[1]) {
            ViewGroup.LayoutParams nlp = getLayoutParams();
            lp.width = mTgtLayout[0];
            lp.height = mTgtLayout[1];
            setLayoutParams(nlp);
        }

    }

    /**
     * Same snap as the four-argument form, but the scale jumps to oriScale and then animates to
     * tgtScale, for example from 1.0 to 1.1, with any needed fade-in running in the same
     * animation.
     */
    public void mov2View(int targetX, int targetY, int tgtWidth, int tgtHeight,
                         float oriScaleX, float oriScaleY, float tgtScaleX, float tgtScaleY ) {
        move2ViewInternal(targetX, targetY, tgtWidth, tgtHeight);
        animate().cancel();
        setScaleX(oriScaleX);
        setScaleY(oriScaleY);
        if (getAlpha()<0.5f) {
            animate().alpha(1.0f).scaleX(tgtScaleX).scaleY(tgtScaleY);
        } else {
            animate().scaleX(tgtScaleX).scaleY(tgtScaleY);
        }
    }

    private void move() {
        int delta = mDistance;
        if (mIsMoving) {
            int newDuration = (int) (delta/mSpeed + 10.0f);
            Log.d(TAG, "move newDuration: " + newDuration);
            mMoveAnimator.setDuration(newDuration);
            mMoveAnimator.setCurrentPlayTime(10L);
        } else {
            mMoveAnimator.setDuration((int) (delta/mSpeed));
            mIsMoving = true;
            mMoveAnimator.start();
        }
    }

    private ValueAnimator mMoveAnimator = new ValueAnimator();
    private boolean mIsMoving = false;
}
