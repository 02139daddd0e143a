/*
 * Lays out a search screen: a search panel pinned at the top-left and a grid of product items
 * below it, with D-pad focus moving between the two. Grid items are the first getItemCount()
 * children, measured and placed in mColCnt columns starting at the row held at the head of mRows;
 * the two remaining children are left out of that count. Focus enters through the search panel,
 * and pressing down from a keyboard key or a ViewPager jumps to the first item. Before each scroll
 * the margins are picked by target, so the search panel scrolls with no reserved space while items
 * keep the inherited margins.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;

public class SearchScrollView extends SmoothScrollGridView {
    private static final String TAG = SearchScrollView.class.getCanonicalName();

    protected FrameLayout mSearchPanel;
    protected int mMyBottomReserved;
    protected int mMyTopReserved;
    /**
     * Pixel offset from the top of this view to the first grid row, read from resources once in
     * the constructor.
     */
    protected int mSearchResultTop;

    public SearchScrollView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        mSearchResultTop = getResources().getDimensionPixelSize(R.dimen.search_result_top);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSearchPanel = (FrameLayout) findViewById(R.id.search_panel);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 设置 child的大小
        for (int i = 0; i < getItemCount(); i++) {
            View child = getChildAt(i);
            int width = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);
            int height = MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY);
            child.measure(width, height);
        }

        // The panel and this view use the width and height of their layout params directly as
        // exact sizes.
        ViewGroup.LayoutParams lpsearch = mSearchPanel.getLayoutParams();
        int measuredWidth = MeasureSpec.makeMeasureSpec(lpsearch.width, MeasureSpec.EXACTLY);
        int measuredHeight = MeasureSpec.makeMeasureSpec(lpsearch.height, MeasureSpec.EXACTLY);
        mSearchPanel.measure(measuredWidth, measuredHeight);

        ViewGroup.LayoutParams lp = getLayoutParams();
        setMeasuredDimension(lp.width, lp.height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int colIdx = 0;
        int rowIdx = 0;
        // The first child is laid out in the row at the head of mRows, so layout starts at that
        // row's vertical offset; an empty mRows starts at row 0.
        if (!mRows.isEmpty()) {
            rowIdx = mRows.peek().intValue();
        }

        for (int i = 0; i < getItemCount(); i++) {
            View child = getChildAt(i);
            // Example with mPadding 50, mItemWidth 200 and mItemSpaceH 20: the child in column 2
            // gets left = 50 + 400 + 40 = 490, and its top adds mItemHeight + mItemSpaceV per row
            // to mSearchResultTop.
            left = mPadding + mItemWidth * colIdx + mItemSpaceH * colIdx;
            top = mSearchResultTop + mItemHeight * rowIdx + mItemSpaceV * rowIdx;
            right = left + mItemWidth;
            bottom = top + mItemHeight;
            child.layout(left, top, right, bottom);

            colIdx = colIdx + 1;
            // Wraps to the next row after every mColCnt children; with 4 columns, children 0-3
            // fill row r and child 4 starts row r + 1.
            if (colIdx % mColCnt == 0) {
                rowIdx = rowIdx + 1;
                colIdx = 0;
            }
        }
        // The search panel and the cursor are both placed at this view's origin at their
        // layout-param sizes, while the grid starts mSearchResultTop lower.
        ViewGroup.LayoutParams lp = mSearchPanel.getLayoutParams();
        mSearchPanel.layout(0, 0, lp.width, lp.height);

        lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);

    }

    @Override
    public int getItemCount() {
        // Two non-item children are subtracted here; initFirstRow inserts items at the front, so
        // indices 0 to getItemCount() - 1 are the grid items, which every loop in this class
        // relies on.
        return getChildCount() - 2;
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants");
        // Focus arriving from outside lands on the search panel, not on an item.
        return mSearchPanel.requestFocus();
    }

    private void computeBottomTopReserved(View aChild) {
        // Reserved margins are zero for the search panel and the inherited mBottomReserved and
        // mTopReserved for any other child.
        if (aChild == mSearchPanel) {
            mMyBottomReserved = 0;
            mMyTopReserved = 0;
        } else {
            mMyBottomReserved = mBottomReserved;
            mMyTopReserved = mTopReserved;
        }
    }

    protected void scrollToChild(View aChild) {
        // Margins are set before the superclass scroll, so any delta computed during that scroll
        // uses this target's margins.
        computeBottomTopReserved(aChild);
        super.scrollToChild(aChild);
    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        Log.d(TAG, "focusSearch aFocused: " + aFocused + " aDirection: " + aDirection);
        View nextFocus = aFocused;
        // From a keyboard key or a ViewPager only DOWN moves focus, to child 0, the first grid
        // item; other directions return the focused view, so focus stays put.
        if ((aFocused instanceof KeyBoardLetter
                || aFocused instanceof KeyBoardNumber
                || aFocused instanceof ViewPager)) {
            if (View.FOCUS_DOWN == aDirection) {
                nextFocus = getChildAt(0);
            }
        } else if (aFocused instanceof GroupItemView) {
            // Neighbours are found by child index: LEFT and RIGHT step by one, UP and DOWN by
            // mColCnt. With 4 columns, index 6 goes up to 2 and down to 10, and LEFT from index 4
            // reaches index 3 at the end of the previous row.
            int focusIdx = indexOfChild(aFocused);
            int nextFocusIdx = -1;
            switch (aDirection) {
                case View.FOCUS_LEFT:
                    nextFocusIdx = focusIdx - 1;
                    break;
                case View.FOCUS_UP:
                    nextFocusIdx = focusIdx - mColCnt;
                    break;
                case View.FOCUS_RIGHT:
                    nextFocusIdx = focusIdx + 1;
                    break;
                case View.FOCUS_DOWN:
                    nextFocusIdx = focusIdx + mColCnt;
                    break;
                default:
                    break;
            }

            // An index outside the items, such as a negative one from UP in the top row, hands the
            // search to the superclass; if that result is not a grid item, the cursor's animation
            // is cancelled and it is made fully transparent.
            if (nextFocusIdx >= 0 && nextFocusIdx < getItemCount()) {
                nextFocus = getChildAt(nextFocusIdx);
            } else {
                nextFocus = super.focusSearch(aFocused, aDirection);
                if (nextFocus != null && !(nextFocus instanceof GroupItemView)) {
                    mCursor.animate().cancel();
                    mCursor.setAlpha(0);
                }
            }
        }
        // Views of any other type get themselves back, so focus does not move.
        return nextFocus;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        Log.d(TAG, "addFocusables");
        // While nothing inside has focus, only the search panel is offered, so focus entering by
        // direction reaches the panel first.
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else {
            aFocusables.add(mSearchPanel);
        }
    }

    protected void initFirstRow() {
        // Row 0 is recorded in mRows before its views exist; onLayout reads the head of mRows as
        // its starting row.
        mRows.add(Integer.valueOf(0));
        for (int i = 0; i < mColCnt; i++) {
            // A null view means the adapter has no item at that position, as ShopCategoryAdapter
            // returns past its end, so the first row may hold fewer than mColCnt items.
            View newView = mAdapter.getView(i, null, this);
            if (newView == null) {
                // 列表项没有数据了
                break;
            }

            // Each view is tagged with its row (0), given id i + 10000 and added at index i, so
            // the items come before the non-item children.
            newView.setTag(Integer.valueOf(0));
            newView.setId(i + 10000);
            addView(newView, i);
        }
        mPreFocusRow = 0;
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");
        int delta = 0;
        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = getScrollY() + height;
        // Example: height 600 and scrollY 100 show 100 to 700; a rect ending at 750 gives 50 +
        // mMyBottomReserved, one starting at 80 gives -20 - mMyTopReserved, and a rect inside
        // gives 0. The bottom is checked first, so a rect taller than the screen scrolls down.
        if (aRect.bottom > screenBottom) {
            delta = aRect.bottom - screenBottom;
            if (delta > 0) {
                delta += mMyBottomReserved;
            }
        } else if (aRect.top < screenTop) {
            delta = aRect.top - screenTop;
            if (delta < 0) {
                delta -= mMyTopReserved;
            }
        }

        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen " + aRect + " screenTop " + screenTop
                + " " + height + " screenBottom " + screenBottom + " delta " + delta);
        return delta;
    }
}
