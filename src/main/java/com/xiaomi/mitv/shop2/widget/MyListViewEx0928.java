package com.xiaomi.mitv.shop2.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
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
import java.util.Timer;
import java.util.TimerTask;

public class MyListViewEx0928  extends ListView implements KeyPressHelper.OnKeyPressListener {
    public static final String TAG = MyListViewEx0928.class.getName();
    private BaseAdapter mAdapter;
    private BaseAdapter mListAdapter = null;
    private Scroller mScroller;
    private int SCROLL_DURATION = 180;
    private int ACCELERATE_TIME = 2000;
    private int mScrollDuration = SCROLL_DURATION;
    private int mAccelerateTime = ACCELERATE_TIME;
    private int mTopPosition = 0;
    private long mLastKeyTime = 0L;
    private long mLongPressStartTime = 0L;
    private Timer mScrollTimer = null;
    private Handler mHandler = new Handler();
    private KeyPressHelper mKeyPressHelper = new KeyPressHelper();
    private Runnable mUpdateSelection = new Runnable() {
        @Override
        public void run() {
            // XXX Halfway adjust selection in a way
            setScrollY(0);
            if (mListAdapter != null) {
                mListAdapter.notifyDataSetChanged();
            }
        }
    };

    private int mFlingDistance = 5;
    private Runnable mFlingRunnable = new Runnable() {
        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            int duration = (int) (currentTime - mLongPressStartTime);
            // The computed distance is not used. Each post scrolls by a fixed 5 pixels.
            int distance = mFlingDistance * duration / SCROLL_DURATION;
            smoothScrollBy(5, 0);
            mHandler.post(this);
        }
    };
    private Handler timeJandler = new Handler() {
        /* 子类必须重写此函数，接收数据 */
        @Override
        public void handleMessage(Message msg) {
            smoothScrollBy(1, 0);
        }
    };

    public MyListViewEx0928(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setFocusable(true);
        mScroller = new Scroller();
        mKeyPressHelper.setOnKeyPressListener(this);
    }

    public void setAccelerateTime(int time) {
        // Zero and negative values are ignored. The divisor in updateStage therefore never becomes
        // zero from this setter.
        if (time > 0) {
            mAccelerateTime = time;
        }
    }

    private void updateStage() {
        if (mLongPressStartTime > 0) {
            int STAGE_PARAM = 9;
            int MIN_SCROLL_DURATION = 30;

            long currentTime = System.currentTimeMillis();
            // Each full mAccelerateTime of holding is one stage, and each stage cuts 9 ms from the
            // current duration. Example: with the default 2000 ms, after 4500 ms stage is 2, so
            // 180 becomes 162. The cut is taken from the already reduced value, so repeated calls
            // compound it.
            long stage = (currentTime - mLongPressStartTime)/mAccelerateTime;
            mScrollDuration = (int)(mScrollDuration - (STAGE_PARAM*stage));
            // The duration never drops below 30 ms, however long the key is held.
            mScrollDuration = Math.max(MIN_SCROLL_DURATION, mScrollDuration);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The helper sees every event before any is consumed, so it can track press and long-press
        // state for all keys.
        mKeyPressHelper.dispatchKeyEvent(event);
        boolean consumed = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Both branches consume the event, so DPAD_UP and DPAD_DOWN key-downs never reach
                // ListView's own selection handling. KeyPressHelper is the only thing that sees
                // them.
                if (mLongPressStartTime <= 0) {
                      consumed = true;
                }else{
                    consumed = true;
                }
            } else {
                consumed = super.dispatchKeyEvent(event);
            }
        } else {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }

    private void handleUpDownKey(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (mTopPosition > 0) {
                mTopPosition--;
                postSelection();
                mScroller.scrollTo(mTopPosition, mScrollDuration);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            // The top position can grow to getCount(), one past the last index. Scroller.scrollTo
            // ignores positions of getCount() or more.
            if (mTopPosition >= 0 && mTopPosition < getCount()) {
                mTopPosition++;
                postSelection();
                smoothScrollToPositionFromTop(mTopPosition, 0, mScrollDuration);
                setLinearInterpolator();
            }
        }
    }
    /** we didn't get focus when the selected item slide to next end item
     * by a count of mScrollDuration. So If press key too fast, we will lose focus.
     * XXX Halfway adjust selection in a way
     */
    public void postSelection() {
        mHandler.removeCallbacks(mUpdateSelection);
        // The 300 ms margin lets the scroll of mScrollDuration finish before the selection is
        // adjusted. Each new key press cancels the pending run and restarts the delay.
        mHandler.postDelayed(mUpdateSelection, mScrollDuration + 300);
    }

    /**
     *  smoothScrollBy set inner interpolator to decelerateInterpolator, so here want to get inner object and set its s
     *  ubfield "interpolator" with linearInterpolator.
     * This hack method make my eyes feel better if my eyes don't slide with key during long time pressed.
     */
    private void setLinearInterpolator() {
        //when scrolling to the fist item with a long pressed, smoothScrollToPositionFromTop(.) may not run
        // so interpolator fail to be set. And then after stop scrolling ot the destination, we should reset the interpolator.
        try {
            Field field = AbsListView.class.getDeclaredField("mFlingRunnable");
            field.setAccessible(true);
            Object flingRunnable = field.get(this);

            // Each lookup depends on a private field name inside AbsListView or OverScroller. If
            // any name is absent, the catch below logs the error and the scroll keeps its default
            // interpolator.
            field = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredField("mScroller");
            field.setAccessible(true);
            Object scroller = field.get(flingRunnable);

            field = OverScroller.class.getDeclaredField("mInterpolator");
            field.setAccessible(true);
            // A new LinearInterpolator is set on every call, so each scroll started just before
            // this call runs at constant speed.
            field.set(scroller, new LinearInterpolator());
        } catch(Exception e) {
            MILog.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onKeyPressed(int keyCode) {
    }

    @Override
    public void onKeyLongPressedStart(int keyCode) {
        // The timer fires every 20 ms on its own thread. It only sends a message, so the scroll
        // itself runs on the handler's thread. Ending the long press cancels this timer.
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
        }
        mScrollTimer = new Timer();
        mScrollTimer.schedule(new TimeTaskScroll(),20,20);
        mLongPressStartTime = System.currentTimeMillis();

    }
   //TimerTask 是个抽象类,实现了Runnable接口,看看源码就知道:public abstract class TimerTask implements Runnable{...},所以就需要定义类继承TimeTask;
    public  class  TimeTaskScroll extends  TimerTask{
        @Override
        public void run() {
            Message msg = timeJandler.obtainMessage();
            timeJandler.sendMessage(msg);
        }
    }
    public void setAdapter(BaseAdapter adapter){
        mAdapter = adapter;
        super.setAdapter( adapter);
    }

    @Override
    public void onKeyLongPressedEnd(int keyCode) {
        mScrollDuration = SCROLL_DURATION;
        mHandler.removeCallbacks(mFlingRunnable);
        if (mScrollTimer != null) {
            mScrollTimer.cancel();
            mScrollTimer = null;
        }
        timeJandler.removeMessages(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top,
                            int right, int bottom) {
        // we must reset the interpolator set to be "new LinearInterpolator()", if we reset interpolator during
        // press on with string or number key and the step of a smoothScrollToPositionFromTop(.) may be nested long time.
        mScroller.stop();
        // Re-selecting the first visible row keeps the selection inside the visible rows after
        // each layout.
        setSelection(getFirstVisiblePosition());
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * This class steps the list one child height at a time toward mTargetPos, then does a final
     * scroll so that row's top sits at zero.
     */
    private class Scroller implements Runnable {
        private static final int INVALID_POS = -1;
        private int mTargetPos = INVALID_POS;
        private int mLastFirstPos = INVALID_POS;
        private int mDuration = 200;
        public void scrollTo(int position, int duration) {
            if(getChildCount() == 0) {
                return;
            }
            if (position < 0 || position >= getCount()) {
                return;
            }
            mHandler.removeCallbacks(this);
            mDuration = duration;
            mTargetPos = position;
            boolean result = handleScroll();
            // Recording the first visible position lets run() wait until the list has actually
            // moved before it takes the next step.
            mLastFirstPos = getFirstVisiblePosition();
            if (!result) {
                mHandler.post(this);
            }
        }
        public void stop() {
            setScrollY(0);
            // A zero-distance smoothScrollBy replaces any scroll in progress, which stops it.
            smoothScrollBy(0, 0);
            mHandler.removeCallbacks(this);
        }
        @Override
        public void run() {
            if (mLastFirstPos == INVALID_POS) {
                mHandler.removeCallbacks(this);
                return;
            }
            int firstPos = getFirstVisiblePosition();
            // While the first visible position has not changed, the previous step is still
            // running, so this only re-posts and checks again.
            if (mLastFirstPos == firstPos) {
                mHandler.post(this);
                return;
            }
            mLastFirstPos = firstPos;
            boolean result = handleScroll();
            if (!result) {
                mHandler.post(this);
            } else {
                mHandler.removeCallbacks(this);
                mLastFirstPos = INVALID_POS;
            }
        }
        private boolean handleScroll() {
            boolean result = false;
            if(getChildCount() == 0) {
                return result;
            }
            int firstPos = getFirstVisiblePosition();
            int lastPos = firstPos + getChildCount() - 1;
            // Once the target row is visible, its top offset is the exact distance left to scroll.
            // A top of zero means no scroll is needed, and the scroll is done as well.
            if (mTargetPos >= firstPos && mTargetPos <= lastPos) {
                View target = getChildAt(mTargetPos - firstPos);
                int top = target.getTop();
                if (top != 0) {
                    smoothScrollBy(top, mDuration);
                    setLinearInterpolator();
                }
                result = true;
            } else if (mTargetPos < firstPos) {
                // Outside the visible range, each step scrolls by the first child's height, which
                // assumes the rows are of similar height.
                smoothScrollBy(-getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            } else if (mTargetPos > lastPos) {
                smoothScrollBy(getChildAt(0).getHeight(), mDuration);
                setLinearInterpolator();
            }
            return result;
        }
      }
}
