/*
 * A focus cursor layout that registers itself under its parent in a static weak map when attached,
 * so getCursor can find it from that parent. mov2View converts the target view's drawing rect into
 * the parent's coordinates and moves by translation: a mostly transparent cursor jumps there and
 * fades in, while a visible one animates over mDistance / mSpeed milliseconds. setParam and
 * setSpeed supply those two values.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class MyCursor extends FrameLayout {

    /**
     * Keys and values are both weak, so the map keeps neither a parent nor its cursor alive; a
     * later cursor attached to the same parent replaces the earlier entry.
     */
    static WeakHashMap<ViewParent, WeakReference<MyCursor>> CursorMap =
            new WeakHashMap<ViewParent, WeakReference<MyCursor>>();

    final String TAG = BaseSuiteCursor.class.getCanonicalName();
    protected float mSpeed;// px/ms
    protected int mDistance = 0;
    Rect mOffsetRect = new Rect();
    int[] mTgtPos = new int[2];

    public MyCursor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static MyCursor getCursor(ViewParent aParent) {
        WeakReference<MyCursor> cursorRef = CursorMap.get(aParent);
        // Null when no cursor was attached under this parent or when it has been collected.
        return cursorRef != null ? cursorRef.get() : null;
    }

    public void setParam(int aDistance) {
        mDistance = aDistance;
    }

    public void setSpeed(float aSpeed) {
        mSpeed = aSpeed;
    }

    public void show(boolean isAnimation) {
    }

    public void hide(boolean isAnimation) {
        // Hiding only changes alpha, so mov2View later treats the cursor as hidden and jumps
        // instead of sliding.
        if (isAnimation) {
            animate().alpha(0);
        } else {
            setAlpha(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CursorMap.put(getParent(), new WeakReference<MyCursor>(this));
    }

    protected void getPosInParent(int[] aPos, View aView) {
        // The cursor's parent must be a ViewGroup that contains the target view.
        ViewGroup parent = (ViewGroup) getParent();
        aView.getDrawingRect(mOffsetRect);
        parent.offsetDescendantRectToMyCoords(aView, mOffsetRect);
        aPos[0] = mOffsetRect.left;
        aPos[1] = mOffsetRect.top;
    }

    public void mov2View(View aView) {
        getPosInParent(mTgtPos, aView);
        // An alpha below 0.5, such as after hide, makes the cursor jump to the target and fade in
        // rather than slide.
        if (getAlpha() < 0.5f) {
            // hidden cursor jumps to the target and fades in
            setTranslationX(mTgtPos[0]);
            setTranslationY(mTgtPos[1]);
            animate().alpha(1);
        } else {
            // Example: mDistance 300 and mSpeed 0.5 px/ms give a 600 ms slide, whatever the actual
            // distance to the target.
            animate().translationX(mTgtPos[0]).translationY(mTgtPos[1]).setDuration((long) (mDistance / mSpeed));
        }

    }
}
