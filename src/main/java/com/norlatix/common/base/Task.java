/*
 * Runs subclass background work on an AsyncTask, handing it a parameter set and a result object to
 * fill. Each start builds a new inner AsyncTask. Its pre-execute step registers itself as the
 * current run and captures the result class and parameters. The background step creates the
 * result, passes the parameters to onHandleParameters and then to the subclass doInBackground. The
 * completion or cancel step calls the subclass hook, stores the result, notifies the listener and
 * clears the current run.
 */
package com.norlatix.common.base;

import android.os.AsyncTask;

import com.norlatix.common.data.Client;
import com.norlatix.common.data.SortedParameter;

public abstract class Task<Progress, TaskResult> {
    /**
     * When null or Void, doInBackground passes a null result to the subclass.
     */
    private Class<TaskResult> mResultClazz;
    private TaskListener<Progress, TaskResult> mTaskListener;
    private SortedParameter mParams = new SortedParameter();
    private InnerTask mInnerTask;
    /**
     * Holds the result of the latest run that completed or was cancelled, and is null before then.
     */
    private TaskResult mResult;
    private boolean mRunInThreadPool;


    public Task() {
        this(null);
    }

    public Task(Class<TaskResult> resultClazz) {
        this(resultClazz, false);
    }

    public Task(Class<TaskResult> taskResultClass, boolean runInThreadPool) {
        this.mResultClazz = taskResultClass;
        this.mRunInThreadPool = runInThreadPool;
    }

    private class InnerTask extends AsyncTask<Void, Progress, TaskResult> {
        private SortedParameter mInnerParams;
        private Class<TaskResult> mInnerResultClazz;

        @Override
        protected final void onPreExecute() {
            // Registers this run before any background work begins, so updateProgress, cancel and
            // isCancelled can reach it.
            mInnerTask = this;
            if (null != mTaskListener) {
                mTaskListener.onTaskStart();
            }
            mInnerResultClazz = mResultClazz;

            // Snapshot the parameters when the task starts running,
            // so later setParams calls don't affect this run.
            this.mInnerParams = mParams;
            Task.this.onPreExecute();
        }

        @Override
        protected void onCancelled(TaskResult result) {
            Task.this.onCancelled(result);
            // The subclass hook runs before the result is stored, so getResult inside the hook
            // still returns the previous run's value.
            mResult = result;
            if (null != mTaskListener) {
                mTaskListener.onTaskCancelled(result);
            }
            mInnerTask = null;
        }

        @Override
        protected final void onPostExecute(TaskResult result) {
            // As with cancellation, the hook runs before mResult is updated.
            Task.this.onPostExecute(result);
            mResult = result;
            if (null != mTaskListener) {
                mTaskListener.onTaskComplete(result);
            }
            mInnerTask = null;
        }

        @Override
        protected void onProgressUpdate(Progress... progress) {
            // The listener gets only the first progress value, while the subclass hook receives
            // the whole array.
            if (null != mTaskListener && null != progress && progress.length > 0) {
                mTaskListener.onProgressUpdate(progress[0]);
            }
            Task.this.onProgressUpdate(progress);
        }

        @Override
        protected TaskResult doInBackground(Void... params) {
            TaskResult result = null;
            // If the declared type of result is Void,
            // we cannot use Void.class.newInstance().
            if (mInnerResultClazz != null && mInnerResultClazz != Void.class) {
                try {
                    // This needs an accessible no-argument constructor; a failure surfaces as
                    // IllegalStateException on the background thread.
                    result = mInnerResultClazz.newInstance();
                } catch (InstantiationException e) {
                    throw new IllegalStateException(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }

            Task.this.onHandleParameters(mInnerParams);
            // The subclass fills the pre-built result in place, and that same object is returned,
            // so the subclass cannot substitute another one.
            Task.this.doInBackground(mInnerParams, result);
            return result;
        }

        protected void updateProgress(Progress progress) {
            super.publishProgress(progress);
        }
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(TaskResult result) {
    }

    protected void onCancelled(TaskResult result) {
    }

    protected void onProgressUpdate(Progress... progress) {
    }

    protected void onHandleParameters(SortedParameter params) {
    }

    protected abstract void doInBackground(SortedParameter params, TaskResult result);


    protected void updateProgress(Progress progress) {
        // Progress sent before a run starts or after it ends is silently dropped.
        if (null != mInnerTask) {
            mInnerTask.updateProgress(progress);
        }
    }

    public boolean isCancelled() {
        // a null mInnerTask means no run is in progress, so report not cancelled
        return mInnerTask != null ? mInnerTask.isCancelled() : false;
    }

    void start() {
        // A new AsyncTask is created for every call because an AsyncTask instance can execute only
        // once.
        InnerTask task = new InnerTask();

        // Use the thread pool executor only when requested and supported;
        // otherwise run on AsyncTask's default executor.
        if (mRunInThreadPool && Client.isLaterThanHoneycomb()) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    void cancel() {
        if (null != mInnerTask) {
            // Passing true may interrupt the background thread, and onCancelled then runs instead
            // of onPostExecute.
            mInnerTask.cancel(true);
        }
    }

    void setTaskListener(TaskListener<Progress, TaskResult> listener) {
        this.mTaskListener = listener;
    }

    void unsetTaskListener() {
        this.mTaskListener = null;
    }

    TaskListener<Progress, TaskResult> getTaskListener() {
        return mTaskListener;
    }

    /**
     * These package-level entry points simply forward to the overridable stop and destroy hooks.
     */
    void doStop() {
        onStop();
    }

    void doDestory() {
        onDestory();
    }

    protected void onStop() {
    }

    protected void onDestory() {
    }

    public void setParams(SortedParameter params) {
        // A null argument becomes an empty parameter set, so the background step never receives
        // null.
        mParams = params == null ? new SortedParameter() : params;
    }

    public TaskResult getResult() {
        return mResult;
    }
}
