/*
 * Schedules a repeating dispatch on one shared background thread. schedule posts the runnable
 * after the current interval. The runnable sends unless a send is already running, then
 * reschedules itself, so a changed interval takes effect on the next round. start, stop and
 * schedule are synchronized on the handler, so their changes to the flags and posts do not
 * interleave.
 */
package com.xiaomi.o2o.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

/**
 * Runs a Dispatchable's dispatch() every dispatch interval on a worker thread of its own, and
 * fetches the tracker configuration (O2oStats.reSetConfig) when it gets a message with what=200.
 */
public class DispatchingHandler extends Handler {
    static final int MSG_RESET_CONFIG = 200;

    /**
     * One thread shared by all handlers, created lazily under the class lock.
     */
    private static HandlerThread sThread;

    private final Dispatchable<Integer> mDispatchable;
    private boolean mStarted;
    private long mScheduledInterval = -1;

    private final Runnable mDispatchRunnable = new Runnable() {
        @Override
        public void run() {
            // Skips the send while one is already in progress, but still reschedules.
            if (!mDispatchable.isDispatching()) {
                mDispatchable.dispatchingStarted();
                try {
                    mDispatchable.dispatch();
                } catch (RuntimeException e) {
                    Log.e(O2oStats.LOGGER_PREFIX, "dispatch failed", e);
                } finally {
                    // Reported in finally, so every started send is paired with a completion even
                    // when dispatch threw.
                    mDispatchable.dispatchingCompleted(0);
                }
            }
            schedule();
        }
    };

    private static synchronized HandlerThread thread() {
        if (sThread == null) {
            sThread = new HandlerThread("O2oStatsDispatcher");
            sThread.start();
        }
        return sThread;
    }

    public DispatchingHandler(Dispatchable<Integer> dispatchable) {
        super(thread().getLooper());
        mDispatchable = dispatchable;
    }

    /**
     * Starts the regular dispatching. While running, a start only reschedules when the dispatch
     * interval changed since the last scheduling.
     */
    public synchronized void start() {
        if (!mStarted || mScheduledInterval != mDispatchable.getDispatchIntervalMillis()) {
            mStarted = true;
            schedule();
        }
    }

    public synchronized void stop() {
        mStarted = false;
        removeCallbacks(mDispatchRunnable);
    }

    private synchronized void schedule() {
        removeCallbacks(mDispatchRunnable);
        long interval = mDispatchable.getDispatchIntervalMillis();
        mScheduledInterval = interval;
        // A zero or negative interval, or a stopped handler, posts nothing, so the loop pauses
        // until start or a configuration reset schedules it again.
        if (mStarted && interval > 0) {
            postDelayed(mDispatchRunnable, interval);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == MSG_RESET_CONFIG) {
            // Rescheduled after the reset because the new configuration may carry a different
            // interval.
            O2oStats.reSetConfig();
            schedule();
        } else {
            super.handleMessage(msg);
        }
    }
}
