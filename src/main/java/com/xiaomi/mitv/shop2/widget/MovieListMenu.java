/*
 * A horizontal menu that rebuilds its children from the adapter, one child per non-null item view,
 * and animates all items whenever one of them takes focus. The inherited mSavedFocusIdx remembers
 * which item should take focus when focus arrives from outside; both addFocusables and
 * onRequestFocusInDescendants fall back to item 0 when that index no longer names a child.
 * requestChildFocus feeds the focused child's index to startFocusAnimation, which pushes earlier
 * items left, later items right, and lowers and enlarges the focused one. scrollToChild drives the
 * inherited mScroller so the focused child plus an mDeltaLeft margin stays inside the visible
 * width.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;

public class MovieListMenu extends MyHorizontalScrollView {
    /**
     * These initializers run during construction; TRANSLATE_X spreads the neighbours of the
     * focused item apart, and TRANSLATE_Y and TEXT_VIEW_TRANSLATEY lower the focused item and its
     * label.
     */
    private int TRANSLATE_X = getResources().getDimensionPixelSize(R.dimen.movie_menu_x);
    private int TRANSLATE_Y = getResources().getDimensionPixelSize(R.dimen.movie_menu_y);
    private int TEXT_VIEW_TRANSLATEY = getResources().getDimensionPixelSize(R.dimen.movie_menu_item_text_translatey);

    public MovieListMenu(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
    }

    @Override
    public int getItemCount() {
        // The count is the live child count, not the adapter count, so adapter positions whose
        // getView returned null are not counted.
        return getChildCount();
    }

    @Override
    protected void loadContent() {
        // remove all old view
        for (int i = getItemCount() - 1; i >= 0; i--) {
            // Removal runs from the last index down, so each index passed to removeViewAt still
            // exists.
            removeViewAt(i);
        }
        // insert new view
        if (mAdapter.getCount() > 0) {
            for (int i = 0; i < mAdapter.getCount(); i++) {
                // Each view is requested with a null convert view, and null results are skipped,
                // so after a null the child index no longer equals the adapter position.
                View newView = mAdapter.getView(i, null, this);
                if (newView != null) {
                    addView(newView);
                }
            }
        }

    }

    /**
     * before item decide the focus,the parent just only add its own if the
     * focus drift from outsides the parent,then the parent must add its
     * mSavedFocusIdx to accept focus
     *
     * @param aFocusables
     * output parameter
     * @param aDirection
     * @param aMode
     */
    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        // While a child already holds focus, normal focus search among the children applies.
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else if (getItemCount() > 0) {
            // Focus entering from outside may only land on the saved item; if mSavedFocusIdx is
            // beyond the current children it is reset to the first child.
            View saveView = getChildAt(mSavedFocusIdx);
            if (saveView == null) {
                // reset the saveFocusIdx,because itemIdx size changing;
                mSavedFocusIdx = 0;
                saveView = getChildAt(mSavedFocusIdx);
            }
            aFocusables.add(saveView);
        } else {
            // An empty menu offers itself so it can still take focus.
            aFocusables.add(this);
        }
    }

    public void show(int aIndex) {
        // Out-of-range indexes are ignored; with three children, show(3) and show(-1) do nothing.
        if (aIndex < getChildCount() && aIndex >= 0) {
            mSavedFocusIdx = aIndex;
            getChildAt(mSavedFocusIdx).requestFocus();
        }
    }
    
    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // The index of the child containing the focus drives the animation of every item, not only
        // the newly focused one.
        int idx = this.indexOfChild(child);
        startFocusAnimation(idx);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        // Applies the same fallback to item 0 as addFocusables; with no items the request fails.
        if (getItemCount() > 0) {
            View child = getChildAt(mSavedFocusIdx);
            if (child == null) {
                mSavedFocusIdx = 0;
            }
            return getChildAt(mSavedFocusIdx).requestFocus();
        } else {
            return false;
        }
    }

    /**
     * Scroll delta that keeps the child rect plus an mDeltaLeft margin on screen.
     */
    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        // Example: width 1000, scrollX 0, mDeltaLeft 50 and a rect ending at 980 give 980 + 50 >
        // 1000, so the delta is 30; a rect starting at 20 with scrollX 100 gives 20 - 100 - 50 =
        // -130.
        int deta = 0;
        int curWidth = getWidth();
        int startX = getScrollX();
        int endX = startX + curWidth;
        if (aRect.right + mDeltaLeft > endX) {
            deta = aRect.right - endX + mDeltaLeft;
        } else if (aRect.left - mDeltaLeft < startX) {
            deta = aRect.left - startX - mDeltaLeft;
        }
        return deta;
    }

    @Override
    void scrollToChild(View aChild) {
        aChild.getDrawingRect(mTempRect);
        /*
         * Convert from child's coordinate frame to this view's coordinate
         * frame
         */
        offsetDescendantRectToMyCoords(aChild, mTempRect);
        int deta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        if (deta != 0) {
            // A scroll already running is extended and its end moved by the new delta, so quick
            // repeated moves add up instead of restarting from the current position.
            if (!mScroller.isFinished()) {
                mScroller.extendDuration((int) Math.abs(deta / mSpeed));
                mScroller.setFinalX(mScroller.getCurrX() + deta);
            } else {
                // The duration is the absolute value of deta / mSpeed, so longer jumps take
                // proportionally longer.
                mScroller.startScroll(getScrollX(), 0, deta, 0, (int) Math.abs(deta / mSpeed));
            }
            postInvalidate();
        }
    }

    private void startFocusAnimation(int aFouusIndex) {
        // An index of -1, from a view that is not a child, changes nothing.
        if (aFouusIndex >= 0) {
            // Every child is cast to MovieMenuItemView, so the adapter must return that type or
            // the cast throws ClassCastException.
            for (int i = 0; i < getChildCount(); i++) {
                if (i < aFouusIndex) {
                    getChildAt(i).animate().translationX(-TRANSLATE_X).translationY(0).scaleX(1.0f).scaleY(1.0f);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().animate().scaleX(1.0f)
                            .scaleY(1.0f).translationY(0);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().setSelected(false);
                } else if (i > aFouusIndex) {
                    getChildAt(i).animate().translationX(TRANSLATE_X).translationY(0).scaleX(1.0f).scaleY(1.0f);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().animate().scaleX(1.0f)
                    .scaleY(1.0f).translationY(0);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().setSelected(false);
                } else if (i == aFouusIndex) {
                    // The focused item moves down by TRANSLATE_Y and grows to 1.5, while its label
                    // shrinks to 0.7, is shifted by TEXT_VIEW_TRANSLATEY and is marked selected.
                    getChildAt(i).animate().translationX(0).translationY(TRANSLATE_Y).scaleX(1.5f).scaleY(1.5f);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().animate().scaleX(0.7f)
                    .scaleY(0.7f).translationY(TEXT_VIEW_TRANSLATEY);
                    ((MovieMenuItemView) getChildAt(i)).getmNameView().setSelected(true);
                }
            }
        }
    }

}
