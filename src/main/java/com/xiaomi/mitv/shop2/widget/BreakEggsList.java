/*
 * Wraps an inflated BreakEggsBaseList in a FrameLayout and drives it from D-pad up/down keys,
 * keeping a "top position" row that each accepted key moves by one and scrolls to the top of the
 * list. Every key event goes through a KeyPressHelper, whose long-press callbacks set the scroll
 * duration, and the duration shortens as a long press goes on. That duration also sets how fast
 * keys are accepted. Up steps go through the inner Scroller, which polls on the handler until the
 * target row is on screen and then aligns it. Down steps use smoothScrollToPositionFromTop. After
 * each step a delayed runnable resets scrollY and refreshes the adapter.
 */
package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.OverScroller;

import com.xiaomi.mitv.api.util.KeyPressHelper;
import com.xiaomi.mitv.api.util.MILog;
import com.xiaomi.mitv.shop2.R;

import java.lang.reflect.Field;

public class BreakEggsList extends FrameLayout implements KeyPressHelper.OnKeyPressListener,
        View.OnFocusChangeListener {
    public interface OnItemSelectedListener {
        public void onItemSelected(BreakEggsList lst, int position);
    }
    public interface OnScrollListener {
        public void onFastScrollStart(BreakEggsList lst);
        public void onFastScrollEnd(BreakEggsList lst);
        public void onSelectionChanged(BreakEggsList lst, int position);
    }
    /**
     * Inner list that does the actual scrolling; the public setters and getters below forward to
     * it.
     */
    private BreakEggsBaseList mListView;

    private BaseAdapter mListAdapter = null;
    public static final String TAG = BreakEggsList.class.getName(); 

    /**
     * Base scroll duration in ms; mScrollDuration starts here, shrinks during a long press and is
     * restored here when the long press ends.
     */
    private int SCROLL_DURATION = 180;
    private int mScrollDuration = SCROLL_DURATION;
    private int mAccelerateTime = ACCELERATE_TIME;
    /**
     * Time of the last up/down key that was acted on, used by the throttle in dispatchKeyEvent.
     */
    private long mLastKeyTime = 0;
    private Handler mHandler = new Handler();
    private Scroller mScroller;
    /**
     * Adapter position meant to sit at the top of the list; each accepted key moves it by one, and
     * the base list's layout callback jumps back to it with setSelection.
     */
    private int mTopPosition = 0;
    private View mStubView;
    private KeyPressHelper mKeyPressHelper = new KeyPressHelper();
    /**
     * Positive only while a long press is running; set to -1 when it ends, so updateStage leaves
     * the duration alone.
     */
    private long mLongPressStartTime = 0;
    private static final int ACCELERATE_TIME = 2000;

    /**
     * Steps the list one child height at a time toward mTargetPos, reposting itself on mHandler
     * until the target row is visible, then aligns that row's top.
     */
    private class Scroller implements Runnable {
        private static final int INVALID_POS = -1;
        private int mTargetPos = INVALID_POS;
        private int mLastFirstPos = INVALID_POS;
        private int mDuration = 200;

        public void scrollTo(int position, int duration) {
            if (mListView.getChildCount() == 1) return;
            if (position < 0 || position >= mListView.getCount()) {
                return;
            }

            // Drops any poll still pending from an earlier request, so only one chain of run()
            // calls is active.
            mHandler.removeCallbacks(this);
            mDuration = duration;

            mTargetPos = position;
            final boolean isHandled = handleScroll();
            // Records the first visible position right after the step starts, so run() can tell
            // when the list has moved by a row.
            mLastFirstPos = mListView.getFirstVisiblePosition();
            if (!isHandled) {
                mHandler.post(this);
            } 
        }

        public void stop() {
            // Resets scrollY and makes a zero-distance smoothScrollBy call, and removes the
            // pending poll so run() stops stepping.
            mListView.setScrollY(0);
            mListView.smoothScrollBy(0, 0);
            mHandler.removeCallbacks(this);
        }

        @Override
        public void run() {
            // INVALID_POS means no scroll is pending, so the poll chain ends here.
            if (mLastFirstPos == INVALID_POS) {
                mHandler.removeCallbacks(this);
                return;
            } 

            int firstPos = mListView.getFirstVisiblePosition();
            // The first visible position hasn't changed yet, so the last step is still moving;
            // check again on the next handler turn without starting another step.
            if (mLastFirstPos == firstPos) { 
                mHandler.post(this);
                return;
            } 

            mLastFirstPos = firstPos;

            boolean isHandled = handleScroll();
            if (!isHandled) {
                mHandler.post(this);
            } else {
                mHandler.removeCallbacks(this);
                // Target reached: clearing mLastFirstPos makes any stray queued run() return at
                // once.
                mLastFirstPos = INVALID_POS; 
            }
        }

        /**
         * Returns true once the target is visible, after starting any alignment scroll. A step of
         * one child height toward it returns false, so run() keeps polling. An empty list also
         * returns false.
         */
        private boolean handleScroll() {
            if (mListView.getChildCount() == 0) {
                return false;
            }

            int firstPos = mListView.getFirstVisiblePosition();
            int lastPos = firstPos + mListView.getChildCount() - 1;
            boolean result = false;

            // Example: first visible 3 with 5 children gives lastPos 7, so a target of 9 scrolls
            // down by the height of child 0, and a target of 5 aligns child 2's top.
            if (mTargetPos >= firstPos && mTargetPos <= lastPos) {
                View v = mListView.getChildAt(mTargetPos - firstPos);
                int top = v.getTop();
                // A top of 0 means the target row is already aligned, so nothing is scrolled.
                if (top != 0) {
                    mListView.smoothScrollBy(top, mDuration);
                    setLinearInterpolator();
                }
                result = true;
            } else if (mTargetPos < firstPos) {
                mListView.smoothScrollBy(-mListView.getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            } else if (mTargetPos > lastPos) {
                mListView.smoothScrollBy(mListView.getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            }

            return result;
        }
    }
    /**
     * Posted after a delay by postSelection: clears any leftover scrollY and tells the adapter to
     * rebind, so rows can redraw for the new top position.
     */
    private Runnable mUpdateSelection = new Runnable() {
        @Override
        public void run() {
            mListView.setScrollY(0);
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    public BreakEggsList(Context context) {
        super(context);
        init();
    }

    public BreakEggsList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BreakEggsList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        Context context = getContext();
        // Inflated with no parent, so the MATCH_PARENT LayoutParams set below are what the
        // FrameLayout uses when the view is added.
        mListView = (BreakEggsBaseList) inflate(context, R.layout.break_eggs_list, null);
        mListView.setListener(new BreakEggsBaseList.onLayoutListener() {
            @Override
                public void layout(boolean changed, int l, int t, int r, int b) {
                    // On each layout of the base list, any stepping is cancelled and the list
                    // jumps straight to mTopPosition.
                    mScroller.stop();
                    mListView.setSelection(mTopPosition);
                    MILog.d(TAG, "onLayout: set top position = " + mTopPosition); 
                }
        });
        mListView.setDividerHeight(0);
        mListView.setSelector(new ColorDrawable(0));
        mListView.setPadding(0, 0, 0, 0);

        LayoutParams lp = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mListView.setLayoutParams(lp);
        addView(mListView);
        mListView.setFocusable(true);
        setOnFocusChangeListener(this);
        mListView.setOnFocusChangeListener(this);

        // Footer stub one tenth of the screen height
        mStubView = new View(context);
        // For example, a 1080-pixel-high display gives a 108-pixel footer.
        int height = context.getResources().getDisplayMetrics().heightPixels / 10;
        mStubView.setLayoutParams(new AbsListView.LayoutParams(1, height));
        mListView.addFooterView(mStubView);

        setWillNotDraw(false);
        mScroller = new Scroller();
        mKeyPressHelper.setOnKeyPressListener(this);
    }

    /**
     * Non-positive values are ignored; the time is the divisor in updateStage, so zero would
     * divide by zero.
     */
    public void setAccelerateTime(int time) {
        if (time > 0) {
            mAccelerateTime = time;
        }
    }

    /**
     * Lowers mScrollDuration by 9 ms for each whole accelerate period since the long press began,
     * with a floor of 30. The subtraction builds on the current value at each call. Example: 2500
     * ms into a press with a 2000 ms period, the stage is 1, so 180 becomes 171 and the next key
     * makes it 162.
     */
    private void updateStage() {
        if (mLongPressStartTime > 0) {
            final int StageTime = 9;
            final int MinDuration = 30;
            long curtime = System.currentTimeMillis();
            long stage = (curtime - mLongPressStartTime) / mAccelerateTime;
            mScrollDuration = (int) (mScrollDuration - StageTime * stage);
            mScrollDuration = Math.max(MinDuration, mScrollDuration);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The helper sees every event first, so its long-press callbacks have updated
        // mLongPressStartTime before the duration is worked out below.
        mKeyPressHelper.dispatchKeyEvent(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                updateStage();
                // Throttle: with a 180 ms duration, keys less than 175 ms after the last accepted
                // one are ignored. As the duration shrinks, keys are accepted more often.
                if (System.currentTimeMillis() - mLastKeyTime > mScrollDuration - 5) {
                    mLastKeyTime = System.currentTimeMillis();
                    handleUpDownKey(event);
                } 
                // Up/down key downs are consumed even when throttled, so focus never moves out of
                // the list on these keys.
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                mHandler.removeCallbacks(mUpdateSelection);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Up moves through the inner Scroller and needs mTopPosition above 0. Down uses the
     * framework's smoothScrollToPositionFromTop and is bounded by getCount() - 1.
     */
    private void handleUpDownKey(KeyEvent event) {
        Log.d(TAG, "handleUpDownKey : keyCode = " + event.getKeyCode() + ", mTopPosition = " + mTopPosition);
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (mTopPosition > 0) {
                mTopPosition--;
                postSelection(); 
                mScroller.scrollTo(mTopPosition, mScrollDuration);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (mTopPosition < 0 || mTopPosition >= mListView.getCount() - 1) {
                return;
            }
            mTopPosition++;
            postSelection();
            mListView.smoothScrollToPositionFromTop(mTopPosition, 0, mScrollDuration);
            setLinearInterpolator();
        }
    }

    /**
     * Debounced: each call cancels the pending refresh, so during a run of keys it fires once,
     * mScrollDuration + 300 ms after the last call (480 ms at the base 180).
     */
    public void postSelection() {
        mHandler.removeCallbacks(mUpdateSelection);
        mHandler.postDelayed(mUpdateSelection, mScrollDuration + 300);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mListView.setOnItemClickListener(l);
    }

    public void setAdapter(BaseAdapter adapter) {
        mListAdapter = adapter;
        mListView.setAdapter(adapter);
    }

    public ListAdapter getAdapter() {
        return mListView.getAdapter();
    }

    /**
     * Uses reflection to reach AbsListView's fling runnable and swap its OverScroller interpolator
     * for a linear one, so smooth scrolls move at constant speed. It is called right after each
     * smooth-scroll call. Any exception, such as a missing field or a null runnable, is only
     * logged and the default curve stays.
     */
    private void setLinearInterpolator() {
        try {
            Field field;
            field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable = field.get(mListView);
            field = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredField("mScroller");
            field.setAccessible(true);
            Object scroller = field.get(flingRunnable);
            field = OverScroller.class.getDeclaredField("mInterpolator");
            field.setAccessible(true);
            field.set(scroller, new LinearInterpolator());
        } catch (Exception e) {
            MILog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onKeyPressed(int keyCode) {
    }

    @Override
    public void onKeyLongPressedStart(int keyCode) {
        mLongPressStartTime = System.currentTimeMillis();
    }
    @Override
    public void onKeyLongPressedEnd(int keyCode) {
        mLongPressStartTime = -1;
        mScrollDuration = SCROLL_DURATION;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Focus landing on the wrapper is handed to the inner list, which takes the key events.
        if (v == this && hasFocus) {
            mListView.requestFocus();
            return;
        }
    }

    public void setListViewPadding(int left, int top, int right, int bottom) {
        mListView.setPadding(left, top, right, bottom);
    }

    public void setOnItemViewLongClickListener(AdapterView.OnItemLongClickListener l) {
        mListView.setOnItemLongClickListener(l);
    }

    public ListView getAdapterView() {
        return mListView;
    }
}
