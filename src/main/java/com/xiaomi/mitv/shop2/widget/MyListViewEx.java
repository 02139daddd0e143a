/*
 * Turns a ListView into a remote-driven list whose D-pad up and down keys move a single top-row
 * index, mTopPosition, by one row per accepted press and scroll that row to the top edge.
 * dispatchKeyEvent feeds every event to a KeyPressHelper, whose long-press callbacks record a
 * start time that updateStage uses to shorten the scroll duration, and it throttles presses so a
 * new move starts only once the current duration has nearly passed. Down moves use the platform
 * smooth scroll, while up moves use the inner Scroller, which steps and polls on a shared Handler
 * until the row is aligned. Each move also notifies the listener and reschedules a delayed
 * refresh, and every layout stops the Scroller and reapplies mTopPosition as the selection.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.xiaomi.mitv.api.util.KeyPressHelper;
import com.xiaomi.mitv.api.util.MILog;

import java.lang.reflect.Field;

public class MyListViewEx extends ListView implements KeyPressHelper.OnKeyPressListener {
    
    public static final String TAG = MyListViewEx.class.getName();

    /**
     * Receives the new top-row index after each accepted up or down move, before the scroll for it
     * starts.
     */
    public interface OnSelectionChangeListener {
        void onSelectionChanged(int position);
    }

    private OnSelectionChangeListener mListener;

    public MyListViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        mScroller = new Scroller();
        mKeyPressHelper.setOnKeyPressListener(this);
    }

    public void setOnSelectionChangeListener(OnSelectionChangeListener l) {
        mListener = l;
    }

    /**
     * Sets how many milliseconds of long press make one acceleration stage; zero or negative
     * values are ignored, which keeps updateStage from dividing by zero.
     */
    public void setAccelerateTime(int time) {
        if (time > 0) {
            mAccelerateTime = time;
        }
    }

    /**
     * Shortens mScrollDuration while a long press runs, and the cut grows with each call because
     * the stage count is measured from the start of the press and subtracted again every time:
     * with 2000 ms stages, a key 4.5 s into the press gives stage 2 and removes 18 ms, with
     * MIN_DURATION as the floor.
     */
    private void updateStage() {
        // Both 0 (never pressed) and -1 (press ended) mean no long press is active.
        if (mLongPressStartTime > 0) {
            long now = System.currentTimeMillis();
            long stage = (now - mLongPressStartTime) / mAccelerateTime;
            mScrollDuration -= STAGE_DELTA * stage;
            mScrollDuration = Math.max(MIN_DURATION, mScrollDuration);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every event goes to the key helper first, so long-press timing is tracked even for keys
        // this method consumes or returns early on.
        mKeyPressHelper.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            // At the very top, up returns false without reaching ListView, so the list neither
            // consumes it nor scrolls.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP && isTop()) {
                return false; 
            }
            // Center and Enter are likewise returned unhandled without reaching ListView.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
                return false;
            }                   
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                updateStage();
                // Throttle: with a 300 ms duration, a repeat 250 ms after the last accepted key is
                // consumed but ignored, while one at 296 ms is accepted.
                if (System.currentTimeMillis() - mLastKeyTime > mScrollDuration - 5) {
                    mLastKeyTime = System.currentTimeMillis();
                    handleUpDownKey(event);
                }
                // Past the checks above, up and down are always consumed, even when throttled or
                // at the last row, so ListView's own selection movement never runs.
                return true;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * True when row 0 is the first visible row and its top is not above the list's top edge, or
     * when there are no children.
     */
    private boolean isTop() {
        if (getFirstVisiblePosition() == 0) {
            View child = getChildAt(0);
            return child == null || child.getTop() >= 0;
        }

        return false;
    }

    /**
     * Up goes through the inner Scroller and down through smoothScrollToPositionFromTop; both
     * leave mTopPosition unchanged at the list's ends.
     */
    private void handleUpDownKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (mTopPosition > 0) {
                mTopPosition--;
                if (mListener != null) {
                    mListener.onSelectionChanged(mTopPosition);
                }
                postSelection();
                mScroller.scrollTo(mTopPosition, mScrollDuration);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The bound is checked before the increment, so mTopPosition stops at the last row.
            if (mTopPosition < getCount() - 1 && mTopPosition >= 0) {
                mTopPosition++;
                if (mListener != null) {
                    mListener.onSelectionChanged(mTopPosition);
                }
                postSelection();
                smoothScrollToPositionFromTop(mTopPosition, 0, mScrollDuration);
                setLinearInterpolator();
            }
        }
    }

    /**
     * Debounces the refresh: each call cancels the pending one and reschedules it mScrollDuration
     * + 300 ms out, so with 300 ms it runs 600 ms after the last move.
     */
    public void postSelection() {
        mHandler.removeCallbacks(mUpdateSelection);
        mHandler.postDelayed(mUpdateSelection, mScrollDuration + 300);
    }

    // Swaps the interpolator of the list's internal fling scroller for a linear one.
    private void setLinearInterpolator() {
        try {
            Field mFlingRunnable = AbsListView.class.getDeclaredField("mFlingRunnable");
            mFlingRunnable.setAccessible(true);
            Object mFlingRunnableInstance = mFlingRunnable.get(this);
            Class<?> threadClass = Class.forName("android.widget.AbsListView$FlingRunnable");
            Field mScroller = threadClass.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Object mScrollerInstance = mScroller.get(mFlingRunnableInstance);
            Field mInterpolator = OverScroller.class.getDeclaredField("mInterpolator");
            mInterpolator.setAccessible(true);
            mInterpolator.set(mScrollerInstance, new LinearInterpolator());
        } catch (Exception e) {
            // Any reflection failure, such as a missing field, is only logged, and the scroll
            // keeps the interpolator it had.
            MILog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Scrolls until a target row sits at the top, one first-child height per step; after each step
     * it reposts itself on mHandler and waits for the first visible position to change before
     * taking the next.
     */
    private class Scroller implements Runnable {
        public Scroller() {
            mTargetPos = INVALID_POS;
            mLastFirstPos = INVALID_POS;
        }

        /**
         * Targets outside 0..getCount()-1, or calls with no laid-out children, are dropped;
         * otherwise any pending step is cancelled before the new target is applied.
         */
        public void scrollTo(int pos, int duration) {
            if (0 == getChildCount()) {
                return;
            }

            if (pos < 0 || pos >= getCount()) {
                return;
            }

            mHandler.removeCallbacks(this);
            mDuration = duration;
            mTargetPos = pos;

            boolean doneScroll = handleScroll();
            // Recorded after the first step so run can tell when the list has moved on from it.
            mLastFirstPos = getFirstVisiblePosition();

            if (!doneScroll) {
                mHandler.post(this);
            }
            
        }

        /**
         * Called from onLayout: resets the scroll offset, issues a zero-distance smooth scroll to
         * halt a running one, and drops pending steps.
         */
        public void stop() {
            setScrollY(0);
            smoothScrollBy(0, 0);
            mHandler.removeCallbacks(this);
        }

        public void run() {
            // INVALID_POS marks a finished or never-started scroll, so a stray posted run does
            // nothing.
            if (mLastFirstPos == INVALID_POS) {
                mHandler.removeCallbacks(this);
                return;
            }

            int firstPos = getFirstVisiblePosition();
            // No new first row yet, so keep polling on every handler turn.
            if (mLastFirstPos == firstPos) {
                mHandler.post(this);
            } else {
                mLastFirstPos = firstPos;
                boolean doneScroll = handleScroll();

                if (!doneScroll) {
                    mHandler.post(this);
                } else {
                    mHandler.removeCallbacks(this);
                    mLastFirstPos = INVALID_POS;
                }
            }
        }

        /**
         * Example: first visible 5 with 6 children spans rows 5..10, so target 3 scrolls up by one
         * child height and returns false.
         */
        private boolean handleScroll() {
            boolean ret = false;
            if (0 == getChildCount()) {
                return false;
            }

            int firstPos = getFirstVisiblePosition();
            int lastPos = firstPos + getChildCount() - 1;
            // Once the target row is visible, one scroll by its top offset aligns it to the top.
            // Only this branch can report completion.
            if (mTargetPos >= firstPos && mTargetPos <= lastPos) {
                View child = getChildAt(mTargetPos - firstPos);
                int dist = child.getTop();
                if (dist != 0) {
                    smoothScrollBy(dist, mDuration);
                    setLinearInterpolator();
                }
                ret = true;
            } else if (mTargetPos < firstPos) {
                smoothScrollBy(-getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            } else if (mTargetPos > lastPos) {
                smoothScrollBy(getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            }

            return ret;
        }

        private static final int INVALID_POS = -1;
        private int mTargetPos;
        private int mLastFirstPos;
        private int mDuration = 200;
    }

    /**
     * Runs once scrolling should have settled: clears any vertical scroll offset and, when an
     * adapter is held, asks it to rebind its rows.
     */
    private Runnable mUpdateSelection = new Runnable() {
        
        @Override
        public void run() {
            setScrollY(0);
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onKeyPressed(int keyCode) {
    }

    @Override
    public void onKeyLongPressedStart(int keyCode) {
        // Marks the start of a long press for updateStage.
        mLongPressStartTime = System.currentTimeMillis();        
    }

    @Override
    public void onKeyLongPressedEnd(int keyCode) {
        // -1 disables updateStage, and the duration returns to its default, undoing all
        // acceleration.
        mLongPressStartTime = -1;
        mScrollDuration = SCROLL_DURATION;
    }

    /**
     * Each layout stops the Scroller and selects mTopPosition before laying out, so children are
     * placed from that row.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mScroller.stop();
        setSelection(mTopPosition);
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Milliseconds removed per stage, and the lowest scroll duration allowed.
     */
    private static final int STAGE_DELTA = 9;
    private static final int MIN_DURATION = 30;
    /**
     * Default per-move scroll duration in ms; through the throttle it is also the key-repeat
     * interval.
     */
    private int SCROLL_DURATION = 300;
    private int ACCELERATE_TIME = 2 * 1000;

    private int mScrollDuration = SCROLL_DURATION;
    private int mAccelerateTime = ACCELERATE_TIME;

    private BaseAdapter mListAdapter = null;
    /**
     * Index of the row kept at the top; accepted keys change it by exactly one.
     */
    private int mTopPosition = 0;
    /**
     * Time of the last accepted up or down press, used for throttling.
     */
    private long mLastKeyTime = 0;
    private long mLongPressStartTime = 0;
    private Scroller mScroller;
    private Handler mHandler = new Handler();
    private KeyPressHelper mKeyPressHelper = new KeyPressHelper();
}
