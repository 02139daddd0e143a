/*
 * Horizontal scroller that remembers which child was last focused and reports focus moves to a
 * selection listener. Each child focus change tells the listener the child's index, scrolls to
 * that child and saves the index. When focus later comes back in, the saved child is offered or
 * focused first, falling back to the first focusable child.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;

public class SelectionSuiteHorizontalScrollView extends MyHorizontalScrollView {
    private final String TAG = SelectionSuiteHorizontalScrollView.class.getCanonicalName();

    public SelectionSuiteHorizontalScrollView(Context aContext) {
        super(aContext);
    }

    public SelectionSuiteHorizontalScrollView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        // The listener hears of the change before the superclass handles focus, and mSavedFocusIdx
        // is updated only after scrolling, so the log shows the old and new index together.
        int newFocusIdx = indexOfChild(aChild);
        if (mSelChangeListener != null) {
            Log.d(TAG, "newFocusIdx: " + newFocusIdx + " mSavedFocusIdx: " + mSavedFocusIdx);
            mSelChangeListener.onSelectionChange(newFocusIdx);
        }
        super.requestChildFocus(aChild, aFocused);
        scrollToChild(aChild);
        mSavedFocusIdx = newFocusIdx;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else if (getChildCount() > 0) {
            // getChildAt returns null for an out-of-range saved index, which sends this case to
            // the search for the first focusable child.
            View savedFocus = getChildAt(mSavedFocusIdx);
            if (savedFocus != null && savedFocus.isFocusable()) {
                aFocusables.add(savedFocus);
            } else {
                // find first focusable
                for (int i = 0; i < getChildCount() - 1; i++) {
                    if (getChildAt(i).isFocusable()) {
                        aFocusables.add(getChildAt(i));
                        break;
                    }
                }
            }
        } else {
            Log.d(TAG, "do not add self");
        }
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        if (getChildCount() > 0) {
            // Restores the saved child if it can take focus, otherwise the first focusable one;
            // returns false when there are no children or none is focusable.
            View lastFocus = getChildAt(mSavedFocusIdx);
            if (lastFocus != null && lastFocus.isFocusable()) {
                return lastFocus.requestFocus();
            }
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i).isFocusable()) {
                    return getChildAt(i).requestFocus();
                }
            }
        }
        return false;
    }
}
