/*
 * Subclasses supply doSend and may override beforeSend; a caller sets the observer and any
 * executor, then calls send. Once the task runs, a set observer gets exactly one of
 * onRequestCompleted or onAbort, after onBeforeSendDone unless beforeSend itself failed.
 */
package com.xiaomi.mitv.shop2.network;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

/**
 * An asynchronous request. send() returns at once and runs the whole exchange as one task on the
 * executor (a shared pool unless setExecutor named another): beforeSend(), then
 * onBeforeSendDone with its result (null when it has none), then the network exchange, then
 * onRequestCompleted with a non-null response. All callbacks run on that worker thread, never on
 * the main thread. A task interrupted (e.g. by shutdownNow on its executor) or failing with an
 * exception ends with onAbort instead.
 */
public abstract class MyBaseRequest {
    private static final String TAG = "MyBaseRequest";

    public interface MyObserver {
        void onBeforeSendDone(MyBaseRequest request, DKResponse response);

        void onRequestCompleted(MyBaseRequest request, DKResponse response);

        void onAbort();
    }

    /**
     * Cached pool: each concurrent request gets a thread and idle ones are reused; daemon threads
     * named "request" never hold the JVM open.
     */
    private static final ExecutorService sDefaultExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "request");
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * Plain fields: set them before send, since executor.execute makes earlier writes visible to
     * the task.
     */
    private MyObserver mObserver;
    private ExecutorService mExecutor;

    public void setObserver(MyObserver observer) {
        mObserver = observer;
    }

    public void setExecutor(ExecutorService executor) {
        mExecutor = executor;
    }

    public void send() {
        // The executor is chosen at send time; a later setExecutor does not move a request already
        // sent.
        ExecutorService executor = mExecutor != null ? mExecutor : sDefaultExecutor;
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    execute();
                }
            });
        } catch (RejectedExecutionException e) {
            // The executor was shut down: its owner no longer wants answers.
            Log.i(TAG, "request dropped, executor shut down: " + getClass().getSimpleName());
        }
    }

    private void execute() {
        MyObserver observer = mObserver;
        DKResponse cached;
        try {
            cached = beforeSend();
        } catch (RuntimeException e) {
            Log.e(TAG, "beforeSend failed: " + getClass().getSimpleName(), e);
            // A failing beforeSend skips onBeforeSendDone and the exchange.
            if (observer != null) observer.onAbort();
            return;
        }
        if (observer != null) {
            observer.onBeforeSendDone(this, cached);
        }
        DKResponse response = null;
        // An interrupt during onBeforeSendDone skips the exchange and ends in onAbort.
        if (!Thread.currentThread().isInterrupted()) {
            try {
                response = doSend();
            } catch (RuntimeException e) {
                Log.e(TAG, "request failed: " + getClass().getSimpleName(), e);
            }
        }
        // Without an observer the exchange still runs and its result is dropped.
        if (observer == null) {
            return;
        }
        // An interrupt during doSend aborts even when a response arrived.
        if (response == null || Thread.currentThread().isInterrupted()) {
            observer.onAbort();
        } else {
            observer.onRequestCompleted(this, response);
        }
    }

    /**
     * Runs on the worker thread before the exchange; a non-null result (e.g. a stored copy with
     * status 1) is handed to onBeforeSendDone. The request goes out in any case.
     */
    protected DKResponse beforeSend() {
        return null;
    }

    /**
     * The exchange itself, on the worker thread; never returns null.
     */
    protected abstract DKResponse doSend();
}
