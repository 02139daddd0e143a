/*
 * Product tile inside SuiteItemView. When it gains focus, the cursor moves onto the enclosing item
 * rather than onto the tile itself. The cursor is looked up two levels up the view hierarchy.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class SuiteProductFocusableView extends SuiteFocusableView {

    public SuiteProductFocusableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuiteProductFocusableView(Context context) {
        super(context);
    }

    @Override
    protected void onFocusChanged(boolean aGainFocus, int aDirection, Rect aPreviouslyFocusedRect) {
        // The base call already runs getCursor, which resolves to the override below, and moves
        // the cursor onto this view. The move that follows then retargets it to the parent.
        super.onFocusChanged(aGainFocus, aDirection, aPreviouslyFocusedRect);

        if (aGainFocus) {
            if (mCursor == null)
                mCursor = getCursor();
            if (mCursor != null)
                mCursor.mov2View((View) getParent());

            postDelayed(mFocusTimeoutNotifier, FocusTimeOut);
        } else {
            removeCallbacks(mFocusTimeoutNotifier);
        }
    }

    @Override
    public MyCursor getCursor() {
        // The view must be attached at least two levels deep, or getParent() returns null here.
        return MyCursor.getCursor(getParent().getParent());
    }
}
