package com.norlatix.common.base;

import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.PaymentException;

import java.io.Serializable;

/**
 * A task that catches payment exceptions thrown by {@link #run(SortedParameter, Result)} and
 * delivers them to its adapter through the result.
 */
public abstract class BaseErrorHandleTask<Progress, TaskResult extends BaseErrorHandleTask.Result>
        extends Task<Progress, TaskResult> {
    /**
     * Constructor.
     *
     * @param resultClazz
     *            The result type of {@link #doInBackground(SortedParameter, Object)}.
     */
    public BaseErrorHandleTask(Class<TaskResult> resultClazz) {
        // The result class is passed up so the base task can create the result holder for this
        // type.
        super(resultClazz);
    }

    /**
     * Constructor.
     *
     * @param resultClazz
     *            The result type of {@link #doInBackground(SortedParameter, Object)}.
     * @param runInThreadPool
     *            A hint indicating where the task should be run, in thread pool or not.
     */
    public BaseErrorHandleTask(Class<TaskResult> resultClazz, boolean runInThreadPool) {
        super(resultClazz, runInThreadPool);
    }

    /**
     * Final so that subclasses cannot skip the catch below. They put their work in run() instead.
     */
    @Override
    protected final void doInBackground(SortedParameter params, TaskResult result) {
        // Only PaymentException is caught. Any other exception escapes the task unchanged.
        try {
            // On success mError is not touched, so the adapter sees an error only if run() threw.
            run(params, result);
        } catch (PaymentException e) {
            // hand the error over through the result
            result.mError = e;
        }
    }

    /**
     * Does the actual work of the task; called from
     * {@link #doInBackground(SortedParameter, Object)}.
     *
     * @param params
     *            The task parameters
     * @param result
     *            The result holder.
     * @throws PaymentException
     *             When there are payment errors. The caller catches the error and stores it in
     *             the result.
     */
    protected abstract void run(SortedParameter params, TaskResult result)
            throws PaymentException;

    /**
     * Result of the task, used to deliver results between the task and its adapter.
     * Task-specific results are added into derived types.
     */
    public static class Result implements Serializable {
        /**
         * Non-null means the task failed. The adapter checks this field to pick the error path or
         * the success path.
         */
        public PaymentException mError;
    }
}
