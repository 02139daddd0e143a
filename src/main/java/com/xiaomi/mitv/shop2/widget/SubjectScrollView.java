/*
 * A vertically scrolling D-pad page that lays out product tiles and background layers at absolute
 * positions given by the layer data stored in each child's tag. It loads only a window of rows
 * around the focused one. init builds the backgrounds, header and first row, then preloads ahead.
 * Focus changes pass through focusSearch and requestChildFocus, which load or recycle rows in the
 * move direction and start or extend a linear Scroller animation. Key presses that arrive while a
 * scroll is running are queued as focus directions, and computeScroll replays them near the end of
 * the animation. Child order is kept as inflated children, backgrounds, header, product items, and
 * the cursor last.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.SubjectBackGroundLayerData;
import com.xiaomi.mitv.shop2.model.SubjectProductLayerData;
import com.xiaomi.mitv.shop2.model.SubjectResponse;
import com.xiaomi.mitv.shop2.util.LayerParam;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.LinkedList;

public class SubjectScrollView extends ViewGroup {

    private static final String TAG = SubjectScrollView.class.getCanonicalName();
    /**
     * Minimum gap in milliseconds between handled auto-repeat LEFT/RIGHT presses; repeats arriving
     * sooner are swallowed.
     */
    protected static final long EventProcessInterval = 200L;
    protected static final float SpeedFactor = 1.0f;
    protected static final float MaxSpeed = 6.0f;
    /**
     * Scroll speed in pixels per millisecond, since each duration is distance divided by speed: at
     * 2.0 a 300 px scroll takes 150 ms.
     */
    protected static final float InitSpeed = 2.0f;
    /**
     * On key release during a scroll, one more move is queued only if the speed is above this
     * value.
     */
    protected static final float SpeedWaterMark = 3.0f;
    /**
     * Offset added to a layer position to form the view id: position 5 gets id 10005.
     */
    protected static final int SItemID = 10000;
    protected float mSpeed = InitSpeed;
    protected Scroller mScroller;
    protected Rect mTempRect = new Rect();
    /**
     * Queued FOCUS_UP/DOWN/LEFT/RIGHT directions, filled while a scroll runs and drained one per
     * frame in computeScroll. All entries share one direction, because convertPendingEv clears the
     * queue when the direction changes.
     */
    protected LinkedList<Integer> mPendingEvents = new LinkedList<Integer>();
    protected long mLastKeyEventTime = 0;
    /**
     * Row of the last product item that took focus; requestChildFocus compares the new row against
     * it to choose the load direction.
     */
    protected Integer mPreFocusRow = Integer.valueOf(0);
    /**
     * Row numbers whose item views are attached, ascending from first to last: DOWN loads append,
     * UP loads push to the front, and each side drops rows from the opposite end once there are
     * more than mRowCnt.
     */
    protected LinkedList<Integer> mRows = new LinkedList<Integer>();
    /**
     * Views detached when rows are dropped, handed back to the layer helper as convert views for
     * new positions.
     */
    protected LinkedList<View> mRecycled = new LinkedList<View>();
    protected HomeCursor mCursor;
    protected View.OnClickListener mOnClickListener;
    /**
     * Maximum number of rows kept attached at once.
     */
    protected int mRowCnt = 6;
    protected int mPreloadCnt = 2; // 加载预存的行数
    protected int mTopReserved;  // 在fling状态时，焦点item上下保留的高度
    protected int mTopReservedCommon;  // 在fling状态时，焦点item上下保留的高度
    protected int mBottomReserved;
    /**
     * Child index where the background views begin, taken as the cursor's index at init; reset
     * removes everything from here up to the cursor.
     */
    protected int mViewIndexStart = 0;
    /**
     * Child index of the first product item view. A position maps to child index pos - firstPos +
     * mItemIndexStart, where firstPos is the first position of the first loaded row: with
     * mItemIndexStart 5 and firstPos 8, position 10 is child 7.
     */
    protected int mItemIndexStart = 0;

    private ArrayList<SubjectBackGroundView> mBackGroundList = new ArrayList<SubjectBackGroundView>();
    protected View mHeader;
    protected SubjectLayerHelper mSubjectLayerHelper;

    /**
     * Makes the view itself focusable so it can hold focus before any item exists, and lets
     * descendants take focus before it.
     */
    public SubjectScrollView(Context aContext, AttributeSet aAttrs) {
        super(aContext, aAttrs);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // A linear interpolator keeps scroll speed constant, so the distance-over-speed durations
        // hold for the whole animation.
        mScroller = new Scroller(aContext, new LinearInterpolator());
        mSubjectLayerHelper = new SubjectLayerHelper(aContext);
        mTopReservedCommon = getResources().getDimensionPixelSize(R.dimen.subject_title_layer_height);
        mBottomReserved = getResources().getDimensionPixelSize(R.dimen.subject_layer_bottom_padding);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The cursor is measured once here at its fixed layout-param size, because onMeasure only
        // measures product items. It starts fully transparent.
        mCursor = (HomeCursor) this.findViewById(R.id.cursor);

        // 初始化移动框的大小
        LayoutParams lp = mCursor.getLayoutParams();
        mCursor.measure(
                MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));

        mCursor.setSpeed(mSpeed);
        mCursor.setAlpha(0.0f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure every child that carries product layer data.
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            measureLayerItem(child);
        }
        // Uses the layout-param width and height directly as the measured size and ignores the
        // incoming specs. Backgrounds, header and cursor were measured when they were added.
        LayoutParams lp = getLayoutParams();
        setMeasuredDimension(lp.width, lp.height);
    }

    /**
     * Gives a product item exactly the width and height stored in its tag. Children with any other
     * tag, or none, are left as they are.
     */
    private void measureLayerItem(View child) {
        Object tag = child.getTag();
        if (tag == null || (!(tag instanceof SubjectProductLayerData))) {
            return;
        }
        SubjectProductLayerData layerData = (SubjectProductLayerData) tag;
        child.measure(MeasureSpec.makeMeasureSpec(layerData.mWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(layerData.mHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Places each tagged child at the absolute rectangle in its layer data, in content
     * coordinates, so scrolling moves them all together. An untagged child makes the header be
     * placed at its margins. The cursor is laid out last, at the origin.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object tag = child.getTag();
            if (tag != null) {
                if (tag instanceof SubjectBackGroundLayerData) {
                    SubjectBackGroundLayerData layerData = (SubjectBackGroundLayerData) tag;
                    child.layout(layerData.mLeft, layerData.mTop, layerData.mLeft + layerData.mWidth, layerData.mTop
                            + layerData.mHeight);
                } else if (tag instanceof SubjectProductLayerData) {
                    SubjectProductLayerData layerData = (SubjectProductLayerData) tag;
                    child.layout(layerData.mLeft, layerData.mTop, layerData.mLeft + layerData.mWidth, layerData.mTop
                            + layerData.mHeight);
                }
            } else {
                if (mHeader != null) {
                    ViewGroup.MarginLayoutParams framelp = (ViewGroup.MarginLayoutParams) mHeader.getLayoutParams();
                    mHeader.layout(framelp.leftMargin, framelp.topMargin, framelp.leftMargin + framelp.width,
                            framelp.topMargin + framelp.height);
                }
            }
        }
        LayoutParams lp = mCursor.getLayoutParams();
        mCursor.layout(0, 0, lp.width, lp.height);
    }

    @Override
    protected boolean onRequestFocusInDescendants(int aDirection, Rect aPreviouslyFocusedRect) {
        Log.d(TAG, "onRequestFocusInDescendants");
        View firstItemView = null;
        for (int i = mItemIndexStart; i < this.getChildCount(); i++) {
            firstItemView = this.getChildAt(i);
            if (firstItemView != null) {
                return firstItemView.requestFocus();
            }
        }
        return false;
    }

    /**
     * Turns a D-pad key into a View focus direction and queues it. Returns false for any other
     * key. 7 serves as the "no direction" marker and matches none of the four FOCUS_ constants.
     */
    protected boolean convertPendingEv(KeyEvent aEvent) {
        Log.d(TAG, "convertPendingEv");
        final int Dir_NONE = 7;
        boolean processed = false;
        int converted = Dir_NONE;
        switch (aEvent.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                converted = View.FOCUS_DOWN;
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                converted = View.FOCUS_LEFT;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                converted = View.FOCUS_RIGHT;
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                converted = View.FOCUS_UP;
                break;
        }

        if (converted != Dir_NONE) {
            processed = true;
            // A direction change discards the queued moves in the old direction, so only the
            // latest direction is replayed.
            if (!mPendingEvents.isEmpty() && mPendingEvents.peekLast() != converted) {
                Log.d(TAG, "direction change clear previous pending");
                mPendingEvents.clear();
            }
            mPendingEvents.add(converted);
            if (mSpeed < MaxSpeed) {
                mSpeed *= SpeedFactor;
                mCursor.setSpeed(mSpeed);
            }
        }
        return processed;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent aEvent) {
        Log.d(TAG, "dispatchKeyEvent mSpeed: " + mSpeed);
        int repeatCnt = aEvent.getRepeatCount();
        int keyCode = aEvent.getKeyCode();
        boolean processed = false;

        if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
            long curEvTime = aEvent.getEventTime();
            if (repeatCnt == 0) {
                // non-repeat key event
                if (!mScroller.isFinished()) {
                    // scrolling
                    processed = true;
                    // save the event and process after current scroll is finished.
                    convertPendingEv(aEvent);
                }
                // A new press restarts the throttle clock for the repeats that follow.
                mLastKeyEventTime = curEvTime;
            } else {
                // repeat key events
                if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode || KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                    // limit horizontal movement speed
                    if (curEvTime - mLastKeyEventTime > EventProcessInterval
                            || getFocusedChild() instanceof ScrollV2ViewCountDown) {
                        // need process
                        mLastKeyEventTime = curEvTime;
                    } else {
                        // throwaway it
                        processed = true;
                    }
                } else {
                    // other buttons
                    if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode || KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                        // Only one repeat is queued per scroll: while the queue holds an entry,
                        // further up/down repeats are consumed and dropped.
                        if (!mScroller.isFinished()) {
                            processed = true;
                            // save the event and process after current scroll is finished.
                            if (mPendingEvents.isEmpty()) {
                                convertPendingEv(aEvent);
                                mLastKeyEventTime = curEvTime;
                            }
                        }
                    }
                }
            }
        } else if (KeyEvent.ACTION_UP == aEvent.getAction()) {
            // Releasing a key clears the throttle clock and drops the speed back to InitSpeed. If
            // the scroll was running fast, the release event's key code queues one more move in
            // the same direction.
            mLastKeyEventTime = 0;
            if (!mScroller.isFinished()) {
                if (mSpeed > SpeedWaterMark) {
                    convertPendingEv(aEvent);
                }
            }
            mSpeed = InitSpeed;
            mCursor.setSpeed(mSpeed);
        }
        if (!processed) {
            if (aEvent.getAction() == KeyEvent.ACTION_DOWN) {
                // UP pressed on a first-row item while idle scrolls back to the very top. With
                // scrollY 300 and speed 2, delta is -300 and the duration is 150 ms. The event
                // still goes on to normal focus handling.
                if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                    if (mScroller.isFinished()) {
                        View focusedChild = this.getFocusedChild();
                        if (focusedChild != null && focusedChild.getTag() != null) {
                            SubjectProductLayerData data = (SubjectProductLayerData) focusedChild.getTag();
                            if (data.mRow == 0) {
                                int delta = -this.getScrollY();
                                mScroller.startScroll(0, this.getScrollY(), 0, delta, (int) Math.abs(delta / mSpeed));
                                this.postInvalidate();
                            }
                        }
                    }
                }
            }
            return super.dispatchKeyEvent(aEvent);
        }
        return true;
    }

    /**
     * Scrolls so the child's rectangle, converted into this view's coordinates, is on screen with
     * the reserved margins. If a scroll is already running, its end point and duration are
     * extended from the current position instead of starting over, so consecutive moves chain
     * smoothly.
     */
    protected void scrollToChild(View aChild) {
        Log.d(TAG, "scrollToChild");
        aChild.getDrawingRect(mTempRect);
        offsetDescendantRectToMyCoords(aChild, mTempRect);
        // 计算遮挡上下区域
        computeBottomTopReserve(aChild);
        int delta = computeScrollDeltaToGetChildRectOnScreen(mTempRect);
        Log.d(TAG, "scrollToChild: " + delta + " aChild: " + aChild.toString());
        if (delta != 0) {
            if (!mScroller.isFinished()) {
                Log.d(TAG, "ScrollExtend");
                mScroller.extendDuration((int) Math.abs(delta / mSpeed));
                mScroller.setFinalY(mScroller.getCurrY() + delta);
            } else {
                Log.d(TAG, "ScrollStart");
                mScroller.startScroll(0, this.getScrollY(), 0, delta, (int) Math.abs(delta / mSpeed));
            }
            this.postInvalidate();
        } // else do nothing
    }

    /**
     * Asks every background view to set itself up, whatever the current scroll position.
     */
    private void updateBackGround() {
        int top = getScrollY();
        int bottom = getScrollY() + getHeight();

        for (int i = 0; i < mBackGroundList.size(); i++) {
            SubjectBackGroundView view = mBackGroundList.get(i);
            view.setUpView();
        }
    }

    @Override
    public void computeScroll() {
        Log.d(TAG, "computeScroll");
        if (mScroller.computeScrollOffset()) {
            int curScrollY = mScroller.getCurrY();
            if (this.getScrollY() != curScrollY) {
                this.scrollTo(0, curScrollY);
            }
            if (!mPendingEvents.isEmpty()
                    && ((mScroller.getDuration() - mScroller.timePassed()) < 20)) {
                // queue is not empty and remaining time less than 20ms, then dispatch pending
                // events
                View focusedChild = this.getFocusedChild();
                View nextFocus = null;
                if (focusedChild != null) {
                    nextFocus = focusedChild.focusSearch(mPendingEvents.poll());
                }
                if (nextFocus != null) {
                    Log.d(TAG, "ScrollFinish has pending event mLastKeyEventTime "
                            + mLastKeyEventTime);
                    nextFocus.requestFocus();
                    playSoundEffect(SoundEffectConstants.NAVIGATION_DOWN);
                } else {
                    Log.d(TAG, "ScrollFinish using pending event not find focus");
                    // No view in the queued direction means the edge was reached, so the rest of
                    // the queue is dropped.
                    mPendingEvents.clear();
                }
            } else {
                this.postInvalidate();
            }
        }
    }

    @Override
    public void requestChildFocus(View aChild, View aFocused) {
        Object tag = aChild.getTag();
        if (tag != null) {
            if (tag instanceof SubjectProductLayerData) {
                SubjectProductLayerData layData = (SubjectProductLayerData) tag;
                Integer curRow = layData.mRow;
                int direction = curRow.compareTo(mPreFocusRow);
                if (direction > 0) {
                    // moving down
                    loadContent(curRow, View.FOCUS_DOWN);
                } else if (direction < 0) {
                    // moving up
                    loadContent(curRow, View.FOCUS_UP);
                }
                mPreFocusRow = curRow;
                scrollToChild(aChild);
            }
        }
        super.requestChildFocus(aChild, aFocused);
    }

    @Override
    public View focusSearch(View aFocused, int aDirection) {
        Log.d(TAG, "focusSearch aDirection: " + aDirection);
        View nextFocused = null;

        // 根据计算出的位置找出将要获得焦点的view
        if (aFocused.getTag() != null && aFocused.getTag() instanceof SubjectProductLayerData) {
            SubjectProductLayerData layLayerData = (SubjectProductLayerData) aFocused.getTag();
            int curRow = layLayerData.mRow;
            // First position of the first loaded row, used to map layer positions to child
            // indexes.
            int firstPos = mSubjectLayerHelper.getFirstPostionInRow(mRows.getFirst().intValue());
            int nextRow = curRow;
            ArrayList<Integer> positionList = null;

            switch (aDirection) {
                case View.FOCUS_DOWN:
                    nextRow++;
                    if (mRows.contains(nextRow)) {
                        positionList = mSubjectLayerHelper.getPostionListInRow(nextRow);
                        nextFocused = findNearestViewinPositionList(aFocused, positionList,
                                firstPos);
                    }
                    break;
                case View.FOCUS_LEFT:
                    int existPos = layLayerData.mPos;
                    int nextPos = existPos - 1;
                    if (nextPos >= 0) {
                        nextFocused = this.getChildAt(nextPos - firstPos + mItemIndexStart);
                    }
                    break;
                case View.FOCUS_RIGHT:
                    existPos = layLayerData.mPos;
                    nextPos = existPos + 1;
                    // The upper bound excludes the last child, which is the cursor.
                    if (nextPos - firstPos + mItemIndexStart < getChildCount() - 1) {
                        nextFocused = this.getChildAt(nextPos - firstPos + mItemIndexStart);
                    }
                    break;
                case View.FOCUS_UP:
                    nextRow--;
                    if (mRows.contains(nextRow)) {
                        positionList = mSubjectLayerHelper.getPostionListInRow(nextRow);
                        nextFocused = findNearestViewinPositionList(aFocused, positionList,
                                firstPos);
                    }
                    break;

                default:
                    break;
            }
        } else {
            // For a focused view that is not a product item, such as the header, the framework
            // search is used, and a key sound is played through Util when nothing is found.
            nextFocused = super.focusSearch(aFocused, aDirection);
            if (nextFocused == null) {
                Util.playKeySound(this, KeyEvent.KEYCODE_UNKNOWN);
            }
        }

        if (aFocused.getTag() != null && aFocused.getTag() instanceof SubjectProductLayerData) {
            // For UP from a product item, the row-based result is replaced by the framework's own
            // search. For the other directions, an empty result keeps focus on the current item,
            // so focus cannot leave the item area that way.
            if (aDirection == View.FOCUS_UP) {
                nextFocused = super.focusSearch(aFocused, aDirection);
            } else {
                if (nextFocused == null) {
                    Log.d(TAG, "wxf 1");
                    nextFocused = aFocused;
                }
            }
        }

        if (nextFocused != null) {
            // Moving onto anything other than a product item fades the cursor out.
            if (nextFocused.getTag() == null
                    || !(nextFocused.getTag() instanceof SubjectProductLayerData)) {
                mCursor.animate().alpha(0.0f);
            }
        }

        return nextFocused;
    }

    /**
     * Returns the child in positionList whose x is nearest to currentView. Each candidate's signed
     * offset is compared with the smallest absolute offset so far, starting from the view width.
     * For reference x 400 and candidates at 100 then 500: -300 beats 1920, giving a minimum of
     * 300, then 100 beats 300, so the item at 500 is chosen. Returns null for a null view or an
     * empty list.
     */
    private View findNearestViewinPositionList(View currentView,
            ArrayList<Integer> positionList, int firstPos) {
        if (currentView == null || positionList == null || positionList.size() == 0)
            return null;

        View view = null;
        View temp = null;
        int minXDelta = getWidth();
        float referX = currentView.getX();
        for (int i = 0; i < positionList.size(); i++) {
            temp = this.getChildAt(positionList.get(i) - firstPos + mItemIndexStart);
            if (temp.getX() - referX < minXDelta) {
                minXDelta = Math.abs((int) (temp.getX() - referX));
                view = temp;
            }
        }
        return view;
    }

    @Override
    public void addFocusables(ArrayList<View> aFocusables, int aDirection, int aMode) {
        Log.d(TAG, "addFocusables");
        if (getFocusedChild() != null) {
            super.addFocusables(aFocusables, aDirection, aMode);
        } else if (mRows.size() > 0) {
            aFocusables.add(this.getChildAt(mItemIndexStart));
        } else {
            Log.d(TAG, "add self");
            aFocusables.add(this);
        }
    }

    /**
     * Appends a row number. When that makes more than mRowCnt rows, it detaches every view of the
     * oldest row into mRecycled. Those views are at mItemIndexStart because the oldest row comes
     * first. Returns true in that case, so the caller can recompute firstPos.
     */
    protected boolean addRow(Integer aRowNo) {
        Log.d(TAG, "addRow: " + aRowNo);
        boolean exceed = false;
        mRows.add(aRowNo);
        if (mRows.size() > mRowCnt) {
            // exceed. remove the first row
            Log.d(TAG, "removing exceed child");
            exceed = true;
            Integer topRow = mRows.poll();
            ArrayList<Integer> positionList = mSubjectLayerHelper.getPostionListInRow(topRow);
            for (int i = 0; i < positionList.size(); i++) {
                View topView = this.getChildAt(mItemIndexStart);
                this.removeView(topView);
                mRecycled.add(topView);
            }
        }
        return exceed;
    }

    /**
     * Attaches item views beyond the loaded window, going down from the last loaded row or up from
     * the first, until it reaches a row more than mPreloadCnt rows away from aRow or runs out of
     * items. Each new view reuses a recycled view when one is available and gets its tag, id and
     * click listener before being inserted. A row left over past mRowCnt is trimmed from the
     * opposite end.
     */
    protected void loadContent(int aRow, int aDirection) {
        Log.d(TAG, "loadContent aRow: " + aRow + " aDirection: " + aDirection);

        switch (aDirection) {
            case View.FOCUS_DOWN:
                int headRow = mRows.getLast();
                int lastPos = mSubjectLayerHelper.getLastPositionInRow(headRow);
                int firstPos = mSubjectLayerHelper.getFirstPostionInRow(mRows.getFirst().intValue());
                while (((lastPos + 1) < mSubjectLayerHelper.getLayerItemCount())) {
                    SubjectProductLayerData data = mSubjectLayerHelper.getLayerData(lastPos + 1);
                    int curRow = data.mRow;
                    Log.d(TAG, "loadContent curRow: " + curRow + "nextPos: " + (lastPos + 1)
                            + " aRow: " + aRow);
                    // With aRow 3 and mPreloadCnt 2, rows up to 5 load, and the first item of row
                    // 6 stops the loop.
                    if (curRow - aRow > mPreloadCnt) {
                        break;
                    }
                    View recycled = mRecycled.poll();
                    View newView = mSubjectLayerHelper.getLayerView(lastPos + 1, recycled, this);
                    Log.d(TAG, "loadContent newView: " + newView + " lastPos: " + (lastPos + 1)
                            + " count: " + mSubjectLayerHelper.getLayerItemCount());
                    newView.setTag(data);
                    newView.setId(lastPos + 1 + SItemID);
                    newView.setOnClickListener(mOnClickListener);
                    // Inserted at its mapped index, so child order follows position order.
                    addView(newView, mItemIndexStart + (lastPos + 1 - firstPos));
                    if (curRow != headRow) {
                        if (addRow(curRow)) {
                            // The oldest row was dropped, so the first loaded position changed,
                            // and later inserts need the new firstPos to map to the right index.
                            firstPos = mSubjectLayerHelper.getFirstPostionInRow(mRows.getFirst()
                                    .intValue());
                        }
                        headRow = curRow;
                    }
                    lastPos++;
                }
                break;
            case View.FOCUS_UP:
                headRow = mRows.getFirst();
                firstPos = mSubjectLayerHelper.getFirstPostionInRow(headRow);
                while (firstPos > 0) {
                    SubjectProductLayerData data = mSubjectLayerHelper
                            .getLayerData(firstPos - 1);
                    int curRow = data.mRow;
                    if (aRow - curRow > mPreloadCnt) {
                        break;
                    }
                    View recycled = mRecycled.poll();
                    View newView = mSubjectLayerHelper
                            .getLayerView(firstPos - 1, recycled, this);
                    newView.setTag(data);
                    newView.setId(firstPos - 1 + SItemID);
                    newView.setOnClickListener(mOnClickListener);
                    // Items are prepended one by one in falling position order, so each goes in at
                    // mItemIndexStart ahead of the later positions.
                    addView(newView, mItemIndexStart);
                    if (curRow != headRow) {
                        mRows.push(curRow);
                        if (mRows.size() > mRowCnt) {
                            // exceed. remove the last row
                            Log.d(TAG, "removing exceed child");
                            Integer topRow = mRows.pollLast();
                            ArrayList<Integer> positionList = mSubjectLayerHelper
                                    .getPostionListInRow(topRow);
                            for (int i = 0; i < positionList.size(); i++) {
                                // Count minus two is the last item, just before the cursor; it is
                                // removed once per position of the dropped bottom row.
                                View endView = this.getChildAt(this.getChildCount() - 1 - 1);
                                this.removeView(endView);
                                mRecycled.add(endView);
                            }
                        }
                        headRow = curRow;
                    }
                    firstPos--;
                }
                break;
        }

    }

    /**
     * Inserts row 0 just before the cursor, which fixes mItemIndexStart as the cursor's current
     * index. Positions whose view or data come back null are skipped. Focus is handed to the first
     * item 100 ms later, and any earlier pending hand-off is cancelled first so only one runs.
     */
    protected void initFirstRow() {
        mItemIndexStart = this.getChildCount() - 1;
        Log.d(TAG, "initFirstRow mItemIndexStart: " + mItemIndexStart);
        int topRow = 0;
        mRows.add(topRow);
        ArrayList<Integer> positionList = mSubjectLayerHelper.getPostionListInRow(topRow);

        for (int i = 0; i < positionList.size(); i++) {
            int position = positionList.get(i);
            SubjectProductLayerData productData = mSubjectLayerHelper.getLayerData(position);
            View newView = mSubjectLayerHelper.getLayerView(position, null, null);
            if (newView == null || productData == null) {
                continue;
            }
            newView.setTag(productData);
            newView.setId(position + SItemID);
            newView.setOnClickListener(mOnClickListener);
            Log.d(TAG, "initFirstRow add item view i: " + i + " position: " + position);
            addView(newView, mItemIndexStart + i);
        }
        mPreFocusRow = topRow;
        // Focus the first item after a short delay instead of immediately.
        this.removeCallbacks(mFocusRunnable);
        this.postDelayed(mFocusRunnable, 100);
    }

    /**
     * Scrolls to the top and, if rows were loaded, removes the child just before the cursor until
     * only the children below mViewIndexStart and the cursor remain. This clears backgrounds,
     * header and items while keeping the cursor last.
     */
    public void reset() {
        Log.d(TAG, "reset");
        this.setScrollY(0);
        if (!mRows.isEmpty()) {
            while (getChildCount() > mViewIndexStart + 1) {
                removeView(getChildAt(getChildCount() - 2));
            }
        }
        mRows.clear();
        mHeader = null;
    }

    /**
     * Rebuilds the page for new data in a fixed order: reset, backgrounds, header, first row, then
     * preloaded rows. Backgrounds and header must be added before initFirstRow, because it takes
     * the item start index from the child count at that moment.
     */
    public void init(SubjectResponse data, View.OnClickListener clickListener, View header) {
        Log.d(TAG, "init");
        reset();
        this.mOnClickListener = clickListener;
        mSubjectLayerHelper.init(data);
        mHeader = header;

        if (mSubjectLayerHelper.getLayerItemCount() > 0) {
            // The cursor's index before anything is added becomes the start of the removable range
            // used by reset.
            mViewIndexStart = this.getChildCount() - 1;
            initBackGroundViews();
            //add header
            if (mHeader != null) {
                final int cursorIndex = getChildCount() - 1;
                // Inserted at the cursor's index so the cursor stays the last child, and measured
                // here since onMeasure skips untagged children.
                addView(mHeader, cursorIndex);

                // 测量头部的大小
                LayoutParams lp = mHeader.getLayoutParams();
                mHeader.measure(
                        MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY));
            }
            initFirstRow();

            // 加载预加载行
            loadContent(2, View.FOCUS_DOWN);

            updateBackGround();
        } else {
            //TODO 显示空提示
            Log.d(TAG, "show empty tips");
        }

        Log.d(TAG, "init homescrollview getchildcount: " + this.getChildCount());
    }

    /**
     * Adds each background view before the cursor, tags it with its layer data for onLayout, and
     * measures it exactly. Entries with a null view or data are skipped. Only backgrounds 0 to 2
     * are set up right away.
     */
    protected void initBackGroundViews() {
        Log.d(TAG, "initBackGroundViews");
        mBackGroundList.clear();
        final int cursorIndex = getChildCount() - 1;
        for (int i = 0; i < mSubjectLayerHelper.getBackGroundCount(); i++) {
            View backGroundView = mSubjectLayerHelper.getBackGroundLayerView(i);
            SubjectBackGroundLayerData backGroundData = mSubjectLayerHelper.getBackGroundLayerData(i);
            if (backGroundView == null || backGroundData == null) {
                continue;
            }
            mBackGroundList.add((SubjectBackGroundView) backGroundView);
            if (i == 0 || i == 1 || i == 2) {
                ((SubjectBackGroundView) backGroundView).setUpView();
            }
            addView(backGroundView, cursorIndex);

            backGroundView.setTag(backGroundData);
            backGroundView.measure(MeasureSpec.makeMeasureSpec(backGroundData.mWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(backGroundData.mHeight, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Chooses the top margin kept above a focused item when scrolling up. First-row items use the
     * current scrollY; other items use the title-layer height.
     */
    protected void computeBottomTopReserve(View aChild) {
        if (aChild.getTag() != null && (aChild.getTag() instanceof SubjectProductLayerData)) {
            SubjectProductLayerData tagData = (SubjectProductLayerData) aChild.getTag();
            if (tagData.mRow == 0) {
                mTopReserved = this.getScrollY();
            } else {
                mTopReserved = mTopReservedCommon;
            }
        } else {
            mTopReserved = mTopReservedCommon;
        }
    }

    /**
     * Returns how far to scroll so the rectangle, widened by the cursor's focus offset, is on
     * screen. Going down it keeps mBottomReserved below: with height 1080, scrollY 0, offset 20,
     * bottom 1100 and a 60 px reserve, delta is 80. Going up it keeps mTopReserved above and never
     * scrolls past the top. Returns 0 when the rectangle already fits.
     */
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect aRect) {
        Log.d(TAG, "computeScrollDeltaToGetChildRectOnScreen");
        final int height = getHeight();
        final int screenTop = this.getScrollY();
        final int screenBottom = screenTop + height;
        int delta = 0;
        int cursor_adj = LayerParam.getInstance(getContext()).getFocusTop();
        if (aRect.bottom + cursor_adj > screenBottom) {
            delta = aRect.bottom - screenBottom + mBottomReserved;
        } else if (aRect.top - cursor_adj < screenTop) {
            delta = aRect.top - screenTop - mTopReserved;
            // For a first-row item the reserve equals scrollY, so with scrollY 500 and top 300 the
            // delta is -700. It is clamped to -500, which lands exactly at the top.
            if (delta < -screenTop) {
                delta = -screenTop;
            }
        }
        Log.d(TAG, "aRect.bottom: " + aRect.bottom + " screenBottom: " + screenBottom
                + " aRect.top: " + aRect.top + " screenTop: " + screenTop
                + " delta " + delta + " mTopReserved: " + mTopReserved);
        return delta;
    }

    /**
     * Runs after the delay from initFirstRow, and only moves focus to the first item while this
     * view itself still holds focus, so focus the user has already moved elsewhere is left alone.
     */
    protected Runnable mFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFocused()) {
                getChildAt(mItemIndexStart).requestFocus();
            }
        }
    };
}
