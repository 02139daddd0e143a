/*
 * Turns a ListView into a remote-driven list in which each accepted D-pad up or down press moves
 * mTopPosition by one row and scrolls that row to the top. dispatchKeyEvent passes every event to
 * a KeyPressHelper for long-press timing, throttles up and down by the current scroll duration,
 * and consumes them. Down moves call the platform smooth scroll, while up moves go through the
 * inner Scroller, which steps by row heights and polls on a shared Handler until aligned. Each
 * move also reschedules a delayed refresh, and every layout stops the Scroller and reapplies
 * mTopPosition as the selection.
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

public class MyListViewEx0925 extends ListView implements KeyPressHelper.OnKeyPressListener {
    
    public static final String TAG = MyListViewEx0925.class.getName();

    public MyListViewEx0925(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        mScroller = new Scroller();
        mKeyPressHelper.setOnKeyPressListener(this);
    }

    /**
     * Sets the length in ms of one acceleration stage; non-positive values are ignored, so the
     * division in updateStage never divides by zero.
     */
    public void setAccelerateTime(int time) {
        if (time > 0) {
            mAccelerateTime = time;
        }
    }

    /**
     * During a long press the duration drops by STAGE_DELTA per elapsed stage on every call, so
     * the cut accumulates: with 2000 ms stages, a key 6.2 s in gives stage 3 and removes 27 ms,
     * never going below MIN_DURATION.
     */
    private void updateStage() {
        // 0 before any long press and -1 after one both skip acceleration.
        if (mLongPressStartTime > 0) {
            long now = System.currentTimeMillis();
            long stage = (now - mLongPressStartTime) / mAccelerateTime;
            mScrollDuration -= STAGE_DELTA * stage;
            mScrollDuration = Math.max(MIN_DURATION, mScrollDuration);
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // The helper sees every event first so it can time long presses, including keys consumed
        // below.
        mKeyPressHelper.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                updateStage();
                // Throttle: at the default 180 ms, a repeat 170 ms after the last accepted key is
                // swallowed, while one at 176 ms moves the list.
                if (System.currentTimeMillis() - mLastKeyTime > mScrollDuration - 5) {
                    mLastKeyTime = System.currentTimeMillis();
                    handleUpDownKey(event);
                }
                // Up and down are consumed in every case, so ListView's own movement never runs;
                // at the first row up simply does nothing.
                return true;
            }
        }
        
        return super.dispatchKeyEvent(event);
    }

    /**
     * Up scrolls through the inner Scroller; down relies on smoothScrollToPositionFromTop with the
     * interpolator patched afterwards.
     */
    private void handleUpDownKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (mTopPosition > 0) {
                mTopPosition--;
                postSelection();
                mScroller.scrollTo(mTopPosition, mScrollDuration);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (mTopPosition < getCount() && mTopPosition >= 0) {
                mTopPosition++;
                postSelection();
                smoothScrollToPositionFromTop(mTopPosition, 0, mScrollDuration);
                setLinearInterpolator();
            }
        }
    }

    /**
     * Each call pushes the refresh back to mScrollDuration + 300 ms from now, so with 180 ms it
     * runs 480 ms after the last move.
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
            // Failures are only logged, and the scroll continues with the interpolator it already
            // had.
            MILog.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Drives the list toward a target row in steps of one first-child height, reposting itself and
     * waiting for the first visible position to change between steps.
     */
    private class Scroller implements Runnable {
        public Scroller() {
            mTargetPos = INVALID_POS;
            mLastFirstPos = INVALID_POS;
        }

        /**
         * Ignores calls with no children or an index outside the adapter's range; otherwise
         * cancels any pending step and starts toward the new target.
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
            // Saved so run can detect when the first step has moved the list.
            mLastFirstPos = getFirstVisiblePosition();

            if (!doneScroll) {
                mHandler.post(this);
            }
            
        }

        /**
         * Used by onLayout to reset the offset, halt a running smooth scroll through a
         * zero-distance one, and cancel queued steps.
         */
        public void stop() {
            setScrollY(0);
            smoothScrollBy(0, 0);
            mHandler.removeCallbacks(this);
        }

        public void run() {
            // A finished or unstarted scroll leaves INVALID_POS here, which turns a leftover run
            // into a no-op.
            if (mLastFirstPos == INVALID_POS) {
                mHandler.removeCallbacks(this);
                return;
            }

            int firstPos = getFirstVisiblePosition();
            // The list has not moved yet, so poll again on the next handler turn.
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

        private boolean handleScroll() {
            boolean ret = false;
            if (0 == getChildCount()) {
                return false;
            }

            // Example: first visible 2 with 4 children spans rows 2..5, so target 7 scrolls down
            // one first-child height and the loop continues.
            int firstPos = getFirstVisiblePosition();
            int lastPos = firstPos + getChildCount() - 1;
            // Only the branch where the target row is visible can finish, by aligning its top (or
            // finding it aligned). Other branches step one first-child height at a time.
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
     * Delayed refresh: clears the vertical scroll offset and, when an adapter is held, has it
     * rebind its rows.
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
        // Start time that updateStage measures stages from.
        mLongPressStartTime = System.currentTimeMillis();        
    }

    @Override
    public void onKeyLongPressedEnd(int keyCode) {
        // Ends acceleration and restores the default duration.
        mLongPressStartTime = -1;
        mScrollDuration = SCROLL_DURATION;
    }

    /**
     * Stopping the Scroller and selecting mTopPosition before super lays out keeps that row placed
     * first after every layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mScroller.stop();
        setSelection(mTopPosition);
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Per-stage reduction and floor for the scroll duration, in ms.
     */
    private static final int STAGE_DELTA = 9;
    private static final int MIN_DURATION = 30;
    /**
     * Default move duration in ms, which also sets the minimum gap between accepted keys.
     */
    private int SCROLL_DURATION = 180;
    private int ACCELERATE_TIME = 2 * 1000;

    private int mScrollDuration = SCROLL_DURATION;
    private int mAccelerateTime = ACCELERATE_TIME;

    private BaseAdapter mListAdapter = null;
    /**
     * Top-row index, changed by exactly one per accepted up or down press.
     */
    private int mTopPosition = 0;
    private long mLastKeyTime = 0;
    private long mLongPressStartTime = 0;
    private Scroller mScroller;
    private Handler mHandler = new Handler();
    private KeyPressHelper mKeyPressHelper = new KeyPressHelper();
}
