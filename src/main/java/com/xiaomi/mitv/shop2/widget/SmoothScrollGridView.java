/*
 * A vertically scrolling grid for D-pad focus navigation. It keeps a sliding window of at most
 * mRowCnt rows of adapter views as children, with the HomeCursor kept out of the item count, and
 * recycles views that leave the window. When a child gains focus, requestChildFocus loads a row
 * ahead in the direction of travel and starts or extends a linear Scroller animation. Key presses
 * that arrive mid-scroll are queued and replayed as focus moves near the end of the animation in
 * computeScroll. About a second after a scroll or rebuild, products fully on screen are logged
 * once each as exposed.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.BaseAdapter;
import android.widget.Scroller;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.O2OData;
import com.xiaomi.mitv.shop2.util.O2OStatistic;

import java.util.ArrayList;
import java.util.LinkedList;

public class SmoothScrollGridView extends ViewGroup {
    private static final String TAG = SmoothScrollGridView.class
            .getCanonicalName();

    /**
     * Offset added to an adapter position to form an item view's id; subtracting it recovers the
     * position for the selection listener and statistics.
     */
    public static final int SItemID = 10000;

    protected HomeCursor mCursor;

    protected static final float InitSpeed = 2.0f;
    protected static final float SpeedFactor = 1.0f;
    protected static final float SpeedWaterMark = 3.0f;
    protected static final float MaxSpeed = 6.0f;
    /**
     * Scroll speed in pixels per millisecond; scroll duration is the distance divided by this
     * value.
     */
    protected float mSpeed = InitSpeed;

    protected int mBottomReserved;
    protected int mTopReserved;
    protected int mItemWidth;
    protected int mItemHeight;
    protected int mItemSpaceH;
    protected int mItemSpaceV;
    protected int mColCnt;
    protected int mRowCnt;
    protected int mPadding;
    /**
     * Number of rows loaded beyond the focused row in the direction of travel.
     */
    protected int mPreloadCnt;
    protected Scroller mScroller;

    protected Rect mTempRect = new Rect();

    /**
     * Focus directions (View.FOCUS_*) queued while a scroll is running; computeScroll polls them
     * when the animation is nearly done.
     */
    protected LinkedList<Integer> mPendingEvents = new LinkedList<Integer>();
    protected long mLastKeyEventTime = 0;
    /**
     * Row number of the item that last took focus, compared with the next focused row to decide
     * which way to load.
     */
    protected Integer mPreFocusRow = 0;

    /**
     * Row numbers currently loaded, in ascending order: the head is the top row of the window and
     * the tail is the bottom row.
     */
    protected LinkedList<Integer> mRows = new LinkedList<Integer>();
    /**
     * Views removed from the window, handed back to the adapter as convertView when new rows load.
     */
    protected LinkedList<View> mRecycled = new LinkedList<View>();

    private ArrayList<O2OData> mO2OStatIds = new ArrayList<O2OData>();
    private String mCategoryNameO2O;

    protected static final long EventProcessInterval = 200;
    private static final long O2ORequestDelay = 1000;

    protected SelectionListener mSelectionListener;
    protected BaseAdapter mAdapter;

    /** Reports exposure of products newly visible on screen */
    protected Runnable mO2OStatisticReportRunnable = new Runnable() {
        public void run() {
            // Reports only when no scroll is running; if one is, this pass does nothing and relies
            // on the next scrollToChild to post the runnable again.
            if (mScroller.isFinished()) {
                ArrayList<O2OData> tempList = getProductListOnScreen();
                for (O2OData data : tempList) {
                    // Exposure is logged at most once per entry, since each reported item is kept
                    // in mO2OStatIds for as long as this view lives.
                    if (!mO2OStatIds.contains(data)) {
                        O2OStatistic.INSTANCE.logHomeExpose(data.mPid,
                                data.mCategoryName, data.mCategoryPos);
                        mO2OStatIds.add(data);
                    }
                }
            }
        }
    };

    /**
     * Child index of the first item view; with 0, items start at index 0 and the cursor follows
     * them.
     */
    protected int mItemViewFirstIndex = 0;

    protected DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            Log.d(TAG, "onChanged");

            // Resets navigation state and targets scroll position 0 before rebuilding the window
            // from the changed adapter data.
            mPreFocusRow = 0;
            mLastKeyEventTime = 0;
            mPendingEvents.clear();
            mScroller.setFinalY(0);

            initUI();
        }
    };

    public SmoothScrollGridView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        mScroller = new Scroller(aContext, new LinearInterpolator());

        TypedArray arr = aContext.obtainStyledAttributes(attrs,
                R.styleable.SmoothScrollGridView);

        mBottomReserved = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_bottom_reserve, 0);
        mTopReserved = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_top_reserve, 0);
        mItemWidth = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_item_width, 0);
        mItemHeight = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_item_height, 0);
        mItemSpaceH = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_item_space_h, 0);
        mItemSpaceV = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_item_space_v, 0);
        mColCnt = arr.getInteger(R.styleable.SmoothScrollGridView_item_col_cnt, 0);
        mRowCnt = arr.getInteger(R.styleable.SmoothScrollGridView_item_row_cnt, 0);
        mPadding = arr.getDimensionPixelSize(R.styleable.SmoothScrollGridView_padding, 0);
        // One extra row is loaded past the focused row, as loadContent's distance checks use this
        // value.
        mPreloadCnt = 1;

        arr.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The cursor must be a descendant with id cursor and fixed layout-params sizes; it is
        // measured once here and skipped in onMeasure.
        mCursor = (HomeCursor) findViewById(R.id.cursor);
        ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
        mCursor.measure(
                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));

        mCursor.setSpeed(mSpeed);
        // Starts invisible; focusSearch fades it out again when focus leaves the grid.
        mCursor.setAlpha(0);

    }

    public int getItemCount() {
        // Counts all children except one, leaving the cursor out; item loops use this as their
        // exclusive upper bound.
        return getChildCount() - 1;
    }

    public interface SelectionListener {
        void OnViewSelected(View aView, int aPos);
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        mSelectionListener = selectionListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Do not measure cursor

        for (int i = mItemViewFirstIndex; i < getItemCount(); i++) {
            View child = getChildAt(i);
            // Each item is forced to exactly mItemWidth by mItemHeight, whatever its own layout
            // params say.
            child.measure(
                    MeasureSpec.makeMeasureSpec(mItemWidth,
                            MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight,
                            MeasureSpec.EXACTLY));
        }

        ViewGroup.LayoutParams lp = getLayoutParams();
        // Own size comes straight from the layout params' width and height values rather than from
        // the specs passed in.
        setMeasuredDimension(lp.width, lp.height);
    }

    @Override
    protected void onLayout(boolean aChanged, int aLeft, int aTop, int aRight,
                            int aBottom) {
        Log.d(TAG, "onLayout " + aChanged + " " + aLeft + ", " + aTop + ", "
                + aRight + ", " + aBottom + " childCnt " + getItemCount());

        int colIdx = 0;
        int rowIdx = 0;

        if (!mRows.isEmpty()) {
            // Numbering starts at the first loaded row, so items sit at their absolute grid rows
            // in content coordinates and scrollY decides what shows.
            rowIdx = mRows.peek();
        }

        for (int i = mItemViewFirstIndex; i < getItemCount(); i++) {
            View itmView = getChildAt(i);

            // For example, with padding 20, item height 200 and vertical spacing 10, an item in
            // row 3 gets top = 20 + 600 + 30 = 650.
            int left = mPadding + mItemWidth * colIdx + mItemSpaceH * colIdx;
            int top = mPadding + mItemHeight * rowIdx + mItemSpaceV * rowIdx;
            int right = left + mItemWidth;
            int bottom = top + mItemHeight;

            itmView.layout(left, top, right, bottom);

            colIdx++;

            // This assumes the first item child begins a row; loadContent keeps the window aligned
            // to whole rows.
            if (colIdx % mColCnt == 0) {
                rowIdx++;
                colIdx = 0;
            }
        }

        // Layout cursor
        ViewGroup.LayoutParams lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);

    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection,
                                                  Rect aPreviouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants");

        // Focus entering the group goes to the first loaded item, or fails when no items are
        // loaded.
        return getItemCount() > mItemViewFirstIndex
                ? getChildAt(mItemViewFirstIndex).requestFocus() : false;
    }

    protected boolean convertPendingEv(KeyEvent aEvent) {
        Log.d(TAG, "convertPendingEv");

        int pendingEv = View.NO_ID;

        switch (aEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                pendingEv = View.FOCUS_UP;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                pendingEv = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                pendingEv = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                pendingEv = View.FOCUS_RIGHT;
                break;
        }

        boolean ret = false;

        if (pendingEv != View.NO_ID) {
            // Clear pending if direction change
            if (!mPendingEvents.isEmpty()
                    && mPendingEvents.peekLast() != pendingEv) {
                Log.d(TAG, "direction change clear previous pending");
                mPendingEvents.clear();
            }

            mPendingEvents.add(pendingEv);
            ret = true;

            // Speed is capped at MaxSpeed and passed to the cursor, so the cursor animation keeps
            // pace with the scroll.
            if (mSpeed < MaxSpeed) {
                mSpeed *= SpeedFactor;
                mCursor.setSpeed(mSpeed);
            }
        }

        return ret;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        // The focused child sees the key first; this view's handling runs only if the child did
        // not consume it.
        return super.dispatchKeyEvent(aEvent) || executeKeyEvent(aEvent);
    }

    /**
     * Returns true to consume a D-pad key and block the framework's default focus move; false lets
     * navigation go through focusSearch.
     */
    public boolean executeKeyEvent(KeyEvent aEvent) {
        Log.d(TAG, "executeKeyEvent mSpeed: " + mSpeed);

        boolean ret = false;
        int repeatCnt = aEvent.getRepeatCount();
        int keyCode = aEvent.getKeyCode();

        if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
            long curEvTime = aEvent.getEventTime();

            // A first press during a scroll is queued and consumed, so focus moves only when
            // computeScroll replays it.
            if (0 == repeatCnt) {
                if (!mScroller.isFinished()) {
                    ret = true;
                    convertPendingEv(aEvent);
                }

                mLastKeyEventTime = curEvTime;
            } else {
                if ((KeyEvent.KEYCODE_DPAD_LEFT == keyCode)
                        || (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode)) {
                    // Held left or right moves at most once per 200 ms; repeats inside that window
                    // are swallowed.
                    if ((curEvTime - mLastKeyEventTime) > EventProcessInterval) {
                        // Requires process some time after previous one
                        mLastKeyEventTime = curEvTime;
                    } else {
                        ret = true;
                    }
                } else if ((KeyEvent.KEYCODE_DPAD_UP == keyCode)
                        || (KeyEvent.KEYCODE_DPAD_DOWN == keyCode)) {
                    // Held up or down queues a single move while scrolling and swallows further
                    // repeats; when idle, repeats pass through as normal navigation.
                    if (!mScroller.isFinished()) {
                        if (mPendingEvents.isEmpty()) {
                            convertPendingEv(aEvent);
                            mLastKeyEventTime = curEvTime;
                        }
                        ret = true;
                    }
                }
            }
        } else if (KeyEvent.ACTION_UP == aEvent.getAction()) {
            // Queue a pending event only when scrolling fast
            mLastKeyEventTime = 0;
            if (!mScroller.isFinished() && mSpeed > SpeedWaterMark) {
                convertPendingEv(aEvent);
            }
            // Releasing any key resets the speed to its starting value for the next press.
            mSpeed = InitSpeed;
            mCursor.setSpeed(mSpeed);
        }

        return ret;
    }

    protected void scrollToChild(View aChild) {
        Log.d(TAG, "scrollToChild");

        // The drawing rect is converted to this view's content coordinates so it can be compared
        // with the scroll window.
        aChild.getDrawingRect(mTempRect);

        offsetDescendantRectToMyCoords(aChild, mTempRect);

        int delta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);

        Log.d(TAG, "scrollToChild: " + delta + " aChild: " + aChild.toString());
        if (delta != 0) {
            // Use a handler to run the runnable with a fixed delay
            removeCallbacks(mO2OStatisticReportRunnable);
            postDelayed(mO2OStatisticReportRunnable, O2ORequestDelay);

            if (!mScroller.isFinished()) {
                Log.d(TAG, "ScrollExtend");
                // A running scroll is lengthened and retargeted from its current position, so
                // moves in quick succession chain into one continuous scroll.
                mScroller.extendDuration((int) Math.abs(delta / mSpeed));
                mScroller.setFinalY(mScroller.getCurrY() + delta);
            } else {
                Log.d(TAG, "ScrollStart");
                // Duration is |delta / mSpeed| ms; for example, delta 420 at speed 2.0 gives 210
                // ms.
                mScroller.startScroll(0, getScrollY(), 0, delta,
                        (int) Math.abs(delta / mSpeed));
            }

            postInvalidate();
        }
    }

    @Override
    public void computeScroll() {
        Log.d(TAG, "computeScroll");

        if (mScroller.computeScrollOffset()) {
            int curScrollY = mScroller.getCurrY();

            if (getScrollY() != curScrollY) {
                scrollTo(0, curScrollY);
            }

            // A queued move is replayed only when under 20 ms of animation remain, so each queued
            // press takes its own scroll step.
            if (!mPendingEvents.isEmpty()
                    && (mScroller.getDuration() - mScroller.timePassed()) < 20) {
                View focusedChild = getFocusedChild();

                View nextFocus = null;
                if (focusedChild != null) {
                    // View.focusSearch passes to the parent, so this reaches the index-based
                    // focusSearch below.
                    nextFocus = focusedChild.focusSearch(mPendingEvents.poll());
                }

                if (nextFocus != null) {
                    Log.d(TAG, "ScrollFinish has pending event "
                            + "mLastKeyEventTime " + mLastKeyEventTime);
                    // Taking focus goes through requestChildFocus, which loads rows and extends
                    // the running scroll for the next step.
                    nextFocus.requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                } else {
                    Log.d(TAG, "ScrollFinish using pending event not find focus");
                    // With nowhere to go in that direction, every remaining queued press is
                    // dropped.
                    mPendingEvents.clear();
                }
            } else {
                // Needs to continue drawing
                postInvalidate();
            }
        }
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        if (aChild != null && aFocused != null) {
            Log.d(TAG, "requestChildFocus child: " + aChild.toString()
                    + " focused: " + aFocused.toString());
        } else if (aChild != null) {
            Log.d(TAG, "requestChildFocus child: " + aChild.toString());
        } else if (aFocused != null) {
            Log.d(TAG, "requestChildFocus focused: " + aFocused.toString());
        }

        // The tag on an item view holds its row number, set when the view was loaded.
        if (aChild instanceof GroupItemView) {
            Integer curRow = (Integer) aChild.getTag();

            // Positive means focus moved down a row and negative means up; moves within the same
            // row load nothing.
            int direction = curRow.compareTo(mPreFocusRow);

            if (direction > 0) {
                loadContent(curRow, View.FOCUS_DOWN);
            } else if (direction < 0) {
                loadContent(curRow, View.FOCUS_UP);
            }

            mPreFocusRow = curRow;

            if (mSelectionListener != null) {
                // The id minus SItemID gives the adapter position; e.g. id 10007 is position 7.
                int position = aChild.getId() - SItemID;
                mSelectionListener.OnViewSelected(aChild, position);
            }
        }

        super.requestChildFocus(aChild, aFocused);

        // Runs after the super call so the scroll follows every focus change, including ones
        // replayed from the queue.
        scrollToChild(aChild);
    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        int focusIdx = indexOfChild(aFocused);
        Log.d(TAG, "focusSearch " + aFocused + " focusIdx " + focusIdx
                + " aDirection " + aDirection);

        // Directions are mapped by child index: left and right step by one, up and down by
        // mColCnt. Left from the first column therefore lands on the previous row's last item.
        // With 3 columns, index 4 going down gives index 7.
        int nextFocusIdx = -1;

        switch (aDirection) {
            case View.FOCUS_RIGHT:
                nextFocusIdx = focusIdx + 1;
                break;
            case View.FOCUS_LEFT:
                nextFocusIdx = focusIdx - 1;
                break;
            case View.FOCUS_UP:
                nextFocusIdx = focusIdx - mColCnt;
                break;
            case View.FOCUS_DOWN:
                nextFocusIdx = focusIdx + mColCnt;
                break;
        }

        View nextFocus;

        if (nextFocusIdx >= mItemViewFirstIndex
                && nextFocusIdx < getItemCount()) {
            nextFocus = getChildAt(nextFocusIdx);
        } else {
            // Targets outside the loaded window fall back to the framework's search, which may
            // leave the grid.
            nextFocus = super.focusSearch(aFocused, aDirection);

            // A result that is not a direct child of this view means focus is leaving the grid, so
            // the cursor fades out.
            if (nextFocus != null
                    && -1 == indexOfChild(nextFocus)) { // Switching to next
                // Page
                Log.d(TAG, "focusSearch goto next page hide cursor");

                mCursor.animate().alpha(0);
            }
        }

        return nextFocus;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection,
                              int aMode) {
        Log.d(TAG, "addFocusables");

        // While nothing inside is focused, only the first loaded item is offered, so focus
        // entering the grid lands there.
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else if (mRows.size() > 0) {
            aFocusables.add(getChildAt(mItemViewFirstIndex));
        } else {
            Log.d(TAG, "add self");
            // With no rows loaded, the grid itself stays focusable so focus can still rest on it.
            aFocusables.add(this);
        }
    }

    public void setmCategoryNameO2O(String nameO2O) {
        mCategoryNameO2O = nameO2O;
    }

    /**
     * The adapter must be non-null; the old adapter's observer is removed so its changes no longer
     * rebuild this grid.
     */
    public void setAdapter(BaseAdapter adapter) {
        Log.d(TAG, "setAdapter");
        // TODO check if it is running when adapter changed
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);

        initUI();
    }

    private void initUI() {
        Log.d(TAG, "initUI");

        // Existing items go to the recycle pool first, so the rebuild reuses them as convertViews.
        clearUI();

        mRows.clear();

        if (mAdapter.getCount() >= 0) {
            Log.d(TAG, "getCount(): " + mAdapter.getCount());

            initFirstRow();
            // Loads the remaining rows so the window fills up. With mRowCnt 4 and one preload row,
            // aRow is 2, and loadContent adds rows 1 to 3 until newRow minus 2 exceeds 1, giving
            // rows 0 to 3.
            loadContent(mRowCnt - mPreloadCnt - 1, View.FOCUS_DOWN);

            // Use a handler to run the runnable with a fixed delay
            removeCallbacks(mO2OStatisticReportRunnable);
            postDelayed(mO2OStatisticReportRunnable, O2ORequestDelay);
        } else {
            Log.d(TAG, "show empty tips");
        }
    }

    private void clearUI() {
        int removedCnt = getItemCount();
        // Always removes the view at the first item index, so the items shift down each time while
        // the cursor after them stays.
        for (; removedCnt > mItemViewFirstIndex; removedCnt--) {
            View removed = getChildAt(mItemViewFirstIndex);
            removeView(removed);
            mRecycled.add(removed);
        }
    }

    protected void initFirstRow() {
        mRows.add(0);

        for (int i = 0; i < mColCnt; i++) {
            // The first row gets fresh views with no convertView, and it stops early when the
            // adapter returns null for a position.
            View newView = mAdapter.getView(i, null, this);
            if (newView == null) {
                break;
            }
            newView.setTag(0);
            newView.setId(SItemID + i);

            Log.d(TAG, "initFirstRow mItemViewFirstIndex: "
                    + mItemViewFirstIndex);
            addView(newView, mItemViewFirstIndex + i);
        }

        mPreFocusRow = 0;

        // Deferred so the window is built first; if the container itself holds focus, focus moves
        // down to the first item.
        post(new Runnable() {
            @Override
            public void run() {
                if (isFocused()) {
                    getChildAt(mItemViewFirstIndex).requestFocus();
                }
            }
        });
    }

    private void testChild() {
        // Logs every item's id and every loaded row number as debug output.
        for(int i=0 ;i<getItemCount() ;i++){
            View childView = getChildAt(i);
            Integer pos = childView.getId();
            Log.d(TAG, "testChild: "+i +" pos: "+ pos + " getItemCount: " + getItemCount());
        }

        for(int i=0 ; i < mRows.size(); i++){
            Log.d(TAG, "i: "+i +" mRows.get(i): "+ String.valueOf(mRows.get(i)));
        }
    }

    protected void loadContent(int aRow, int aDirection) {
        Log.d(TAG, "loadContent: " + aRow);
        switch (aDirection) {
            case View.FOCUS_UP:
                // Scrolling up: views are prepended one position at a time, going back from the
                // first loaded position, until the row mPreloadCnt above aRow is complete or
                // position 0 is reached.
                int curRow = mRows.getFirst();
                int firstPos = curRow * mColCnt;

                // Preload only one more row
                int newRow = curRow - 1;

                while (firstPos > 0 && (aRow - newRow) <= mPreloadCnt) {
                    View newView = mAdapter.getView(--firstPos, mRecycled.poll(), this);

                    newView.setTag(newRow);
                    newView.setId(firstPos + SItemID);

                    addView(newView, mItemViewFirstIndex);

                    // A position that is a multiple of mColCnt completes a row. For example, with
                    // 3 columns, rows 1 to 4 loaded and aRow 1, positions 2, 1 and 0 are added,
                    // row 0 is pushed, row 4 is dropped and the loop stops.
                    if (firstPos % mColCnt == 0) {
                        mRows.push(newRow);

                        if (mRows.size() > mRowCnt) {
                            Log.d(TAG, "removing exceed child");

                            mRows.pollLast();
                            int childCnt = getItemCount();

                            // Removes every item past the first mRowCnt full rows, which also
                            // clears a partial bottom row.
                            int removedCnt = childCnt - (mRowCnt * mColCnt + mItemViewFirstIndex);
                            int removedIdx = mRowCnt * mColCnt + mItemViewFirstIndex;

                            while (removedCnt > 0) {
                                View removed = getChildAt(removedIdx);
                                removeView(removed);
                                mRecycled.add(removed);
                                removedCnt--;
                            }
                        }

                        newRow--;
                    }
                }

                break;
            case View.FOCUS_DOWN:
                // Scrolling down: views are appended after the last loaded row's final position
                // until the row mPreloadCnt below aRow is complete or the adapter runs out.
                curRow = mRows.getLast();
                firstPos = mRows.peekFirst() * mColCnt;
                int lastPos = (curRow + 1) * mColCnt - 1;

                newRow = curRow + 1;

                while ((lastPos + 1) < mAdapter.getCount()
                        && (newRow - aRow) <= mPreloadCnt) {
                    View newView = mAdapter.getView(++lastPos,
                            mRecycled.poll(), this);
                    Log.d(TAG, "loadContent newView: " + newView + " lastPos: "
                            + lastPos + " count: " + mAdapter.getCount());
                    newView.setTag(newRow);
                    newView.setId(lastPos + SItemID);
                    // The insert index is relative to the window's first position. With 3 columns
                    // and rows 0 to 3 loaded, position 12 goes in at index 12, ahead of the
                    // cursor.
                    addView(newView, lastPos - firstPos + mItemViewFirstIndex);

                    if ((mColCnt - 1) == (lastPos % mColCnt)) {
                        // When the top row is dropped, its mColCnt views leave the front, so
                        // firstPos moves forward a row to keep later insert indexes right.
                        if (addRow(newRow)) {
                            firstPos += mColCnt;
                        }

                        newRow++;
                    }
                }

                // Handle last incomplete row
                if ((mColCnt - 1) != (lastPos % mColCnt)) {
                    addRow(newRow);
                }

                break;
        }
    }

    /**
     * Appends a row number and, if the window now holds more than mRowCnt rows, recycles the top
     * row's views and returns true.
     */
    protected boolean addRow(Integer aRowNo) {
        Log.d(TAG, "addRow: " + aRowNo);

        boolean ret;
        mRows.add(aRowNo);

        if (mRows.size() > mRowCnt) {
            Log.d(TAG, "removing exceed child");

            mRows.poll();
            for (int i = 0; i < mColCnt; i++) {
                View removed = getChildAt(mItemViewFirstIndex);
                removeView(removed);
                mRecycled.add(removed);
            }

            ret = true;
        } else {
            ret = false;
        }

        return ret;
    }

    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");

        int delta = 0;

        int height = getHeight();
        int screenTop = getScrollY();
        int screenBottom = getScrollY() + height;

        // Padding is counted only in the trigger test. For example, with height 1000, scrollY 0,
        // rect bottom 1050, padding 20 and bottom reserve 80, 1070 exceeds 1000, so delta is 50 +
        // 80 = 130.
        if ((aRect.bottom + mPadding) > screenBottom) {
            delta = aRect.bottom - screenBottom + mBottomReserved;
        } else if ((aRect.top - mPadding) < screenTop) {
            // Negative result: scrolls up far enough to clear the top reserve above the item.
            delta = aRect.top - screenTop - mTopReserved;
        }

        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen "
                + aRect
                + " screenTop "
                + screenTop
                + " "
                + height
                + " screenBottom "
                + screenBottom
                + " delta "
                + delta);

        return delta;
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    public ArrayList<O2OData> getProductListOnScreen() {
        ArrayList<O2OData> result = new ArrayList<O2OData>();

        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Only children lying strictly inside the visible vertical range count; partly visible
            // items are skipped.
            if (child.getTop() > getScrollY()
                    && child.getBottom() < getScrollY() + height) {
                if (child instanceof GroupItemView) {
                    GroupItemView groupView = (GroupItemView) child;

                    O2OData o2OData = new O2OData();
                    o2OData.mCategoryName = mCategoryNameO2O;
                    o2OData.mCategoryPos = groupView.getId() - SItemID;
                    o2OData.mPid = groupView.getData().product_id;

                    // Entries with no category name set, or no product id, are left out of the
                    // report.
                    if (o2OData.mCategoryName != null
                            && o2OData.mPid != null) {
                        result.add(o2OData);
                    }

                }
            }
        }

        return result;
    }
}
