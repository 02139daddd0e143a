/*
 * Cursor that follows the focused suite slot. It is positioned by translation at the slot's
 * location plus fixed margin offsets. When hidden it jumps and fades in, otherwise it slides for a
 * time set by one item width over its speed.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

public class PhoneSuiteProductCursor extends PhoneCursor {
    private int mDeltaCursorX;
    private int mDeltaCursorY;
    public PhoneSuiteProductCursor(Context aContext) {
        super(aContext);
        initSuiteProductCursor();
    }

    public PhoneSuiteProductCursor(Context aContext, AttributeSet aAttr) {
        super(aContext, aAttr);
        initSuiteProductCursor();
    }

    /**
     * These offsets turn a slot's top-left corner into the cursor's position, with the padding
     * taken off the x offset. The travel distance is one item width.
     */
    private void initSuiteProductCursor() {
        int pading = getResources().getDimensionPixelSize(R.dimen.suite_product_cursor_pading);
        mDeltaCursorX = getResources().getDimensionPixelSize(R.dimen.suite_product_item_margin_left) - pading;
        mDeltaCursorY = getResources().getDimensionPixelSize(R.dimen.suite_product_item_margin_top);
        mDistance = getResources().getDimensionPixelSize(R.dimen.suite_product_item_width);
    }

    @Override
    public void setSpeed(float aSpeed) {
        mSpeed = aSpeed;
    }

    /**
     * Maps the view's rect into the grandparent's coordinates, then adds the offsets and the
     * cursor parent's scroll so the cursor lands on the view.
     */
    private void getPosInParent(int[] aPos, View aView) {
        ViewGroup cursorParent = (ViewGroup) getParent();
        ViewGroup parent = (ViewGroup) ((ViewGroup)getParent()).getParent();
        aView.getDrawingRect(mOffsetRect);
        parent.offsetDescendantRectToMyCoords(aView, mOffsetRect);
        aPos[0] = mOffsetRect.left + mDeltaCursorX + cursorParent.getScrollX();
        aPos[1] = mOffsetRect.top + mDeltaCursorY + cursorParent.getScrollY();
    }

    @Override
    public void mov2View(View aView) {
        getPosInParent(mTgtPos, aView);
        // A mostly transparent cursor jumps straight to the target and fades in; a visible one
        // slides. The duration is distance over speed, so 400 px at 2 px/ms gives 200 ms.
        if (getAlpha() < 0.5) {
            setTranslationX(mTgtPos[0]);
            setTranslationY(mTgtPos[1]);
            animate().alpha(1f);
        } else {
            animate().translationX(mTgtPos[0]).translationY(mTgtPos[1])
                    .setDuration((long) (mDistance / mSpeed));
        }
    }
    @Override
    public void show(boolean animate) {
        if (animate) {
            animate().alpha(1f);
        } else {
            setAlpha(1f);
        }
    }
    @Override
    public void hide(boolean animate) {
        if (animate) {
            animate().alpha(0f);
        } else {
            setAlpha(0f);
        }
    }
}
