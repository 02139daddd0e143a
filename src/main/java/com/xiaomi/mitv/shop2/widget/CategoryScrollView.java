/*
 * Lays out category items as a fixed-column grid below a header, on top of the
 * SmoothScrollGridView base. Item children come first, and the header and cursor are laid out
 * separately. First-row items are tagged 0 and use different scroll reserves so they line up under
 * the header. Focus moves between grid items by index arithmetic. D-pad up on the first row
 * scrolls the view back to the top.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.mitv.shop2.R;

import java.util.ArrayList;

public class CategoryScrollView extends SmoothScrollGridView {
    protected int mMyTopReserved;
    protected int mMyBottomReserved;
    protected View mCategoryHeader;
    /**
     * Vertical offset of the first grid row, used both as the row origin in onLayout and as the
     * top reserve for first-row items.
     */
    protected int mCategroyTop = getResources().getDimensionPixelSize(R.dimen.category_group_item_top);
    final private static String TAG = CategoryScrollView.class.getCanonicalName();
    
    public CategoryScrollView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCategoryHeader = findViewById(R.id.category_header);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each item is measured at exactly the grid cell size, the header at exactly its
        // LayoutParams size, and the view itself takes its own LayoutParams width and height.
        for (int i = 0; i < getItemCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
        }
        ViewGroup.LayoutParams lp = mCategoryHeader.getLayoutParams();
        mCategoryHeader.measure(MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
        lp = getLayoutParams();
        setMeasuredDimension(lp.width, lp.height);
    }

    @Override
    protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
        int left = 0, top = 0, right = 0, bottom = 0;
        int col = 0, row = 0;
        int firstRow = 0;

        // Layout starts at the row at the head of mRows, or at row 0 if it is empty.
        if (!mRows.isEmpty()) {
            firstRow = mRows.peek();
        }
        row = firstRow;
        ViewGroup.LayoutParams lp;
        for (int j = 0; j < getItemCount(); j++) {
            View child = getChildAt(j);
            // Example with 4 columns, starting at row 0: child 5 is at column 1, row 1, so left =
            // mPadding + mItemWidth + mItemSpaceH and top = mCategroyTop + mItemHeight +
            // mItemSpaceV.
            left = mPadding + mItemWidth * col + mItemSpaceH * col;
            top = mCategroyTop + mItemHeight * row + mItemSpaceV * row;
            right = left + mItemWidth;
            bottom = top + mItemHeight;

            child.layout(left, top, right, bottom);

            col++;
            if(col % mColCnt == 0) {
                row++;
                col = 0;
            }
        }

        lp = mCategoryHeader.getLayoutParams();
        mCategoryHeader.layout(0,0,lp.width,lp.height);
        lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);
    }

    @Override
    public int getItemCount() {
        // Counts all children except the last two, so the item children must come first in child
        // order.
        return getChildCount() - 2;
    }

    /**
     * A tag of 0 marks a first-row item: it scrolls with no bottom reserve and a top reserve equal
     * to the header offset. Other items use the inherited reserves. A tag that isn't an Integer
     * throws ClassCastException.
     */
    private void computeBottomTopReserved(View aChild) {
        if (aChild.getTag() != null && ((Integer) aChild.getTag()) == 0) {
            mMyBottomReserved = 0;
            mMyTopReserved = mCategroyTop;
        } else {
            mMyBottomReserved = mBottomReserved;
            mMyTopReserved = mTopReserved;
        }
    }

    @Override
    protected void scrollToChild(View aChild) {
        computeBottomTopReserved(aChild);
        super.scrollToChild(aChild);
    }

    /**
     * For a focused grid item, the next index is found by arithmetic. With 4 columns and focus at
     * 5: down gives 9, up 1, left 4, right 6. Left and right wrap across row ends. Indexes outside
     * the items fall back to the default search, and the cursor is hidden if focus leaves for a
     * view that isn't a GroupItemView. For other focused views, the focused view itself is
     * returned.
     */
    @Override
    public View focusSearch(View aFocused, int aDirection) {
        Log.d(TAG, "focusSearch aFocused: " + aFocused + " aDirection: " + aDirection);
        View nextFocus = aFocused;
        if (aFocused instanceof GroupItemView) {
            int focusIdx = indexOfChild(aFocused);
            int nextFocusIdx = -1;

            switch (aDirection) {
                case View.FOCUS_DOWN:
                    nextFocusIdx = focusIdx + mColCnt;
                    break;
                case View.FOCUS_UP:
                    nextFocusIdx = focusIdx - mColCnt;
                    break;
                case View.FOCUS_LEFT:
                    nextFocusIdx = focusIdx - 1;
                    break;
                case View.FOCUS_RIGHT:
                    nextFocusIdx = focusIdx + 1;
                    break;
            }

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
        return nextFocus;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        Log.d(TAG, "addFocusables");
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else {
            aFocusables.add(this);
        }
    }
    
    /**
     * Asks the adapter for up to mColCnt views and stops at the first null. Each view is tagged as
     * row 0, given the id 10000 + column, and inserted at index j so it comes before the other
     * children.
     */
    @Override
    protected void initFirstRow() {
        mRows.add(0);
        for (int j=0;j<mColCnt;j++) {
            View newView = mAdapter.getView(j, null, this);
            if (newView == null) {
                break;
            }
            newView.setTag(0);
            newView.setId(j+10000);
            addView(newView,j);
        }

        mPreFocusRow = 0; // init prefocusrow
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");
        int scrollDelta = 0;

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = getScrollY() + height;

        // Example: height 600, scrollY 0, a rect bottom of 650 and a bottom reserve of 50 give a
        // delta of 100. A rect whose top is above scrollY gives a negative delta, increased by the
        // top reserve. The padding only affects the bottom test, not the amount.
        if (aRect.bottom + mPadding > screenBottom) {
            scrollDelta = aRect.bottom - screenBottom + mMyBottomReserved;
        } else if (aRect.top < screenTop) {
            scrollDelta = aRect.top - screenTop - mMyTopReserved;
        }
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen " + aRect + " screenTop "+ screenTop + " " + height + " screenBottom "
                + screenBottom + " delta " + scrollDelta);
        return scrollDelta;
    }

    @Override
    public boolean executeKeyEvent(KeyEvent aEvent) {
        boolean processed = super.executeKeyEvent(aEvent);
        int keyCode = aEvent.getKeyCode();

        // Only an up key the base class didn't handle, with no scroll running, can trigger the
        // return to the top.
        if (aEvent.getAction() == KeyEvent.ACTION_DOWN && KeyEvent.KEYCODE_DPAD_UP == keyCode && !processed && mScroller.isFinished()) {
            View focusedChild = getFocusedChild();
            if (focusedChild != null && focusedChild.getTag() != null) {
                int row = (int) focusedChild.getTag();
                if (row == 0) {
                    int deltaY = - getScrollY();
                    // The duration scales with distance. For example, scrollY 300 with mSpeed 2
                    // scrolls by -300 over 150 ms.
                    mScroller.startScroll(0, getScrollY(), 0, deltaY, (int)Math.abs(deltaY/mSpeed));
                    postInvalidate();
                }   
            }
        }
        return processed;
    }
}
