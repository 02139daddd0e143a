/*
 * Refreshes the time shown by GroupTitleViewExt children of a HomeScrollView once a second while
 * in the foreground. trytoStartTimer updates qualifying views at once and starts a
 * java.util.Timer. Its task runs on the Timer's background thread and posts updateTimer to the
 * Handler's thread at the front of the queue, so views are touched only there. Only children fully
 * inside the viewport qualify, and each must either have begin data no more than 30 seconds past
 * or report needUpdate. pauseTimer or onActivityPause stops the timer; setOnForeground alone does
 * not.
 */
package com.xiaomi.mitv.shop2.widget;

import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.xiaomi.mitv.shop2.model.LayerData;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class HomeTimerController {
    private static final String TAG = HomeTimerController.class.getCanonicalName();
    private Timer mTimer = null;
    private boolean mForeground;
    private HomeScrollView mHomeScrollView;
    private Handler mRefreshHandler = new Handler();

    public HomeTimerController(HomeScrollView homeScrollView) {
        mHomeScrollView = homeScrollView;
    }

    public void trytoStartTimer() {
        Log.d(TAG, "trytoStartTimer");
        if (mForeground) {
            ArrayList<View> timerViewList = getTimerViewInScreen();
            if (timerViewList.size() > 0) {
                for (int i=0; i<timerViewList.size(); i++) {
                    View timerView = timerViewList.get(i);
                    if (timerView instanceof GroupTitleViewExt) {
                        ((GroupTitleViewExt) timerView).updateTime();
                    }
                }
                // A task is built on every call but scheduled only when no timer exists, so
                // repeated calls keep one timer.
                TimerTask task = new TimerTask() {
                    public void run() {
                        mRefreshHandler.postAtFrontOfQueue(new Runnable() {
                            public void run() {
                                updateTimer();
                            }
                        });
                    }
                };
                //Start timer if we haven't started it yet
                if(mTimer == null) {
                    mTimer = new Timer();
                    // First refresh after one second, then every second; a cancelled Timer cannot
                    // be rescheduled, which is why pauseTimer sets it to null.
                    mTimer.schedule(task, 1000, 1000);
                }
            }
        }
    }

    private ArrayList<View> getTimerViewInScreen() {
        ArrayList<View> results = new ArrayList<View>();
        // Current time in whole seconds, compared against mCategoryBegin below.
        long currentTimer = (System.currentTimeMillis() / 1000);
        for (int i = 0; i < mHomeScrollView.getChildCount(); i++) {
            View child = mHomeScrollView.getChildAt(i);
            if (isValidTimerView(child, currentTimer)) {
                // Only children lying fully inside the viewport are refreshed.
                if (child.getTop() >= mHomeScrollView.getScrollY() &&
                        child.getBottom() <= (mHomeScrollView.getScrollY() + mHomeScrollView.getHeight())) {
                    results.add(child);
                }
            }
        }
        return results;
    }

    /**
     * Only records the flag; a running timer keeps ticking until pauseTimer.
     */
    public void setOnForeground(boolean aOnForeGround) {
        mForeground = aOnForeGround;
    }

    public void onActivityPause() {
        mForeground = false;
        pauseTimer();
    }

    private boolean isValidTimerView(View view, long currentTime) {
        if (view instanceof GroupTitleViewExt) {
            if (view.getTag() != null && view.getTag() instanceof LayerData) {
                LayerData timerData = (LayerData) view.getTag();
                // Example: with begin 1000 and now 1020 the difference is -20, above -30, so the
                // view qualifies; at 1030 it is -30 and fails, leaving needUpdate() to decide.
                if ((timerData.mDataBody.mCategoryBegin - currentTime) > -30) {
                    return true;
                }
            }
            GroupTitleViewExt titleViewExt = (GroupTitleViewExt) view;
            if (titleViewExt.needUpdate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-scans the viewport on each tick, so views scrolled in or out are picked up without
     * restarting the timer; an empty scan leaves the timer running.
     */
    private void updateTimer() {
        ArrayList<View> timerViewList = getTimerViewInScreen();
        if (timerViewList.size() > 0) {
            for (int i=0; i<timerViewList.size(); i++) {
                View timerView = timerViewList.get(i);
                if (timerView instanceof GroupTitleViewExt) {
                    ((GroupTitleViewExt) timerView).updateTime();
                }
            }
        }
    }

    /**
     * A second call finds mTimer null and does nothing; cancel also discards the scheduled task.
     */
    public void pauseTimer() {
        Log.d(TAG, "pauseTimer");
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
