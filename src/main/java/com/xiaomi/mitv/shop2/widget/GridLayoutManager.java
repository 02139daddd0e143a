/*
 * Extends the support GridLayoutManager, starting with a span count of 1 and reverse layout off.
 * It stores the settings BaseGridView passes in: focus strategy, window alignment, offset and
 * scroll enabled. The scroll-enabled flag gates both scroll directions as well as aligned focus
 * scrolling. When a child asks to be brought on screen in aligned mode, the layout measures from
 * the child's centre to the keyline and scrolls the RecyclerView by that distance. Other
 * strategies use the support behaviour, and every completed layout pass is reported back to the
 * owning grid view.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Layout manager of the grid views (BaseGridView and its vertical and horizontal forms): the
 * support library's grid layout, with the number of columns (or rows) as span count, plus the
 * grid views' focus scrolling. A focused child is scrolled so its centre sits on the keyline
 * (window alignment offset plus half the window), or, with FOCUS_SCROLL_ITEM, just far enough to
 * be fully visible. The support layout never scrolls past the first or the last item, so both
 * edges stay aligned with the window whatever the alignment mode.
 */
public class GridLayoutManager extends android.support.v7.widget.GridLayoutManager {

    /**
     * The owning grid view, told after every completed layout.
     */
    private final BaseGridView mBaseGridView;
    private int mFocusScrollStrategy = BaseGridView.FOCUS_SCROLL_ALIGNED;
    private int mWindowAlignment = BaseGridView.WINDOW_ALIGN_BOTH_EDGE;
    /**
     * Pixels added to the keyline beyond half the window. A positive value moves the keyline down
     * in a vertical grid or right in a horizontal one.
     */
    private int mWindowAlignmentOffset = 0;
    /**
     * When false, the layout reports that it cannot scroll on either axis and aligned focus
     * scrolling is skipped.
     */
    private boolean mScrollEnabled = true;

    public GridLayoutManager(BaseGridView baseGridView, int orientation) {
        // Span count 1 and reverseLayout false; the grid views change the span count later through
        // setSpanCount.
        super(baseGridView.getContext(), 1, orientation, false);
        mBaseGridView = baseGridView;
    }

    public void setFocusScrollStrategy(int focusScrollStrategy) {
        mFocusScrollStrategy = focusScrollStrategy;
    }

    public int getFocusScrollStrategy() {
        return mFocusScrollStrategy;
    }

    public void setWindowAlignment(int windowAlignment) {
        mWindowAlignment = windowAlignment;
    }

    public int getWindowAlignment() {
        return mWindowAlignment;
    }

    public void setWindowAlignmentOffset(int offset) {
        mWindowAlignmentOffset = offset;
    }

    public int getWindowAlignmentOffset() {
        return mWindowAlignmentOffset;
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        mScrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return mScrollEnabled;
    }

    @Override
    public boolean canScrollVertically() {
        // Both checks are needed: the support layout still answers false for the axis its
        // orientation does not scroll.
        return mScrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return mScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        mBaseGridView.onLayoutCompleted();
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
            boolean immediate, boolean focusedChildVisible) {
        // Only the aligned strategy with scrolling on takes the keyline path. Any other strategy,
        // or disabled scrolling, gets the support layout's default handling.
        if (mFocusScrollStrategy != BaseGridView.FOCUS_SCROLL_ALIGNED || !mScrollEnabled) {
            return super.requestChildRectangleOnScreen(parent, child, rect, immediate,
                    focusedChildVisible);
        }
        int delta = getAlignDelta(child);
        // A child already centred on the keyline needs no scroll, and false reports that nothing
        // moved.
        if (delta == 0) {
            return false;
        }
        // Only the orientation's axis moves; the other component stays zero.
        int dx = getOrientation() == HORIZONTAL ? delta : 0;
        int dy = getOrientation() == VERTICAL ? delta : 0;
        // An immediate request jumps in one step; otherwise the RecyclerView animates the scroll.
        if (immediate) {
            parent.scrollBy(dx, dy);
        } else {
            parent.smoothScrollBy(dx, dy);
        }
        return true;
    }

    /**
     * Distance to scroll so the child's centre meets the keyline; the support layout stops the
     * scroll at the content's edges.
     */
    int getAlignDelta(View child) {
        int childCenter;
        int keyline;
        if (getOrientation() == VERTICAL) {
            // Decorated edges include item decoration insets, and integer division truncates the
            // centre.
            childCenter = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
            int windowSize = getHeight() - getPaddingTop() - getPaddingBottom();
            // Padding is added because decorated coordinates are measured from the RecyclerView's
            // own edge, not from the inside of its padding.
            keyline = getPaddingTop() + mWindowAlignmentOffset + windowSize / 2;
        } else {
            childCenter = (getDecoratedLeft(child) + getDecoratedRight(child)) / 2;
            int windowSize = getWidth() - getPaddingLeft() - getPaddingRight();
            keyline = getPaddingLeft() + mWindowAlignmentOffset + windowSize / 2;
        }
        // Example, vertical with height 1080, no padding and offset 0: the keyline is 540. A child
        // spanning 900 to 1100 has its centre at 1000, so the delta is 460 and scrolling by 460
        // brings that centre to 540. A negative delta scrolls back toward the start.
        return childCenter - keyline;
    }

    /**
     * Grid item layout params; they are the support grid's params, so they also serve items of a
     * plain RecyclerView.
     */
    public static class LayoutParams extends android.support.v7.widget.GridLayoutManager.LayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(RecyclerView.LayoutParams source) {
            super(source);
        }
    }
}
