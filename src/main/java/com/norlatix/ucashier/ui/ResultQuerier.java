/*
 * Runs repeated result queries on a Handler, spacing them with delays from an IntGenerator, while
 * subclasses supply the query itself through queryResult. start resets the generator, stores the
 * id and callback, reports onStart and schedules the first query. Subclasses call query to
 * schedule the next one until stop is called or the delays run out.
 */
package com.norlatix.ucashier.ui;

import android.os.Handler;
import android.os.Message;

public abstract class ResultQuerier {

    protected String mQueryId;

    protected QueryCallback mCallback;

    private boolean mStopped;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the querier, so
     * queryResult runs on that thread.
     */
    private Handler mQueryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            queryResult();
        }

    };

    private IntGenerator mQueryIntervalGenerator;

    /**
     * The first query runs at once, then the waits grow as Fibonacci numbers: ten queries spread
     * over 88 seconds in total.
     */
    private IntGenerator mDefaultIntervalGenerator = new IntGenerator() {

        private int mIndex;

        // Delays in seconds before each successive query
        private int[] mInterval = {0, 1, 1, 2, 3, 5, 8, 13, 21, 34};

        @Override
        public void reset() {
            mIndex = 0;
        }

        @Override
        public int next() {
            // This would run past the array end, so callers check hasNext first.
            return mInterval[mIndex++];
        }

        @Override
        public boolean hasNext() {
            return mIndex < mInterval.length;
        }

    };

    public interface QueryCallback {
        void onStart();

        void onSuccess(String tradeResult);

        void onFailed(int resultCode, String msg);

        void onTimeout();
    }

    public void start(String queryId, QueryCallback callback) {
        start(queryId, callback, mDefaultIntervalGenerator);
    }

    public void start(String queryId, QueryCallback callback, IntGenerator intervalGenerator) {
        mQueryIntervalGenerator = intervalGenerator;
        mQueryIntervalGenerator.reset();

        mStopped = false;

        mQueryId = queryId;
        mCallback = callback;

        // The callback must not be null here, because it is called without a check.
        mCallback.onStart();

        query();
    }

    public void stop() {
        mStopped = true;
        // A message that is already queued still runs, but a null callback means its outcome is
        // not reported.
        mCallback = null;
    }

    protected boolean hasNext() {
        return !mStopped && mQueryIntervalGenerator.hasNext();
    }

    protected boolean query() {
        boolean ret = false;

        if (hasNext()) {
            // Seconds are turned into milliseconds, so a value of 21 delays the query by 21000 ms.
            mQueryHandler.sendEmptyMessageDelayed(0, mQueryIntervalGenerator.next() * 1000);
            ret = true;
        }

        return ret;
    }

    protected abstract void queryResult();

    public static interface IntGenerator {
        void reset();

        int next();

        boolean hasNext();
    }

}
