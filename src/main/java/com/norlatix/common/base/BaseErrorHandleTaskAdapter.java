package com.norlatix.common.base;

import android.content.Context;

import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.NetworkException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServerException;

/**
 * A generic task adapter that dispatches errors according to their types.
 */
public abstract class BaseErrorHandleTaskAdapter<TaskType extends BaseErrorHandleTask<Progress,
        TaskResult>, Progress, TaskResult extends BaseErrorHandleTask.Result>
        extends TaskAdapter<TaskType, Progress, TaskResult> {

    protected Context mContext;

    public BaseErrorHandleTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(taskManager, task);
        mContext = context;
    }

    @Override
    public final void onTaskStart() {
        onPreTask();
    }

    @Override
    public final void onTaskComplete(TaskResult result) {
        // If onPostTask() returns false, the result is dropped completely. Neither the error or
        // success handler nor handleTaskFinalize is called.
        if (onPostTask()) {
            // A set mError always wins, even if run() filled in other result fields before it
            // threw.
            if (result.mError != null) {
                handleTaskError(result.mError, result);
            } else {
                handleTaskSuccess(result);
            }
            // Runs after either branch, so cleanup placed here happens for both success and
            // failure.
            handleTaskFinalize(result);
        }

    }

    /**
     * Called before the task starts.
     */
    protected void onPreTask() {

    }

    /**
     * Called before the result is processed.
     * 
     * @return whether the result should be processed
     */
    protected boolean onPostTask() {
        return true;
    }

    /**
     * Dispatch the error to corresponding handle methods.
     * 
     * @param error
     *            The {@link PaymentException}, usually the result of the task
     * @param result
     *            The task result
     */
    protected void handleTaskError(PaymentException error, TaskResult result) {
        // The first matching instanceof wins. A subclass check must stay above the check for any
        // type it extends, or it would never be reached.
        if (error instanceof NetworkException) {
            dispatchNetworkError((NetworkException)error, result);
        } else if (error instanceof AccountException) {
            dispatchAccountError((AccountException)error, result);
        } else if (error instanceof ServerException) {
            dispatchServerError((ServerException)error, result);
        } else if (error instanceof ResultException) {
            dispatchResultError((ResultException)error, result);
        } else {
            // Any PaymentException not matched above falls through to here.
            dispatchCommonError(error, result);
        }
    }

    /**
     * Handle network errors.
     */
    protected void dispatchNetworkError(PaymentException error, TaskResult result) {
    }

    /**
     * Handle errors from account server.
     */
    protected void dispatchAccountError(PaymentException error, TaskResult result) {
    }

    /**
     * Handle server errors.
     */
    protected void dispatchServerError(PaymentException error, TaskResult result) {
    }

    /**
     * Handle errors of payment result.
     */
    protected void dispatchResultError(PaymentException error, TaskResult result) {
    }

    /**
     * Handle all other common errors.
     */
    protected void dispatchCommonError(PaymentException error, TaskResult result) {
    }

    /**
     * Handle task result when the task finished without error.
     */
    protected void handleTaskSuccess(TaskResult result) {

    }

    /**
     * Handle task finalization, called after success or error handling.
     */
    protected void handleTaskFinalize(TaskResult result) {

    }

    /**
     * Handle network errors.
     * 
     * @param errorSummary
     *            Error summary.
     * @param errorCode
     *            Error code.
     * @param result
     *            The task result.
     */
    protected void handleNetworkError(int errorSummary, int errorCode, TaskResult result) {
        handleError(errorSummary, errorCode, result);
    }

    /**
     * Handle server errors. The response code is appended to the error summary.
     * 
     * @param errorSummary
     *            Error summary.
     * @param errorCode
     *            Error code.
     * @param responseCode
     *            The response code.
     * @param result
     *            Task result.
     */
    protected void handleServerError(int errorSummary, int errorCode, int responseCode,
            TaskResult result) {
        // Only the response code is appended, with no separator. For example, a summary of "Server
        // error " and code 500 gives "Server error 500".
        String errorSummaryWithResponseCode =
                mContext.getResources().getString(errorSummary) + responseCode;
        // This calls the String overload directly, so unlike the other handlers the full error
        // identifier is not added.
        handleError(errorSummaryWithResponseCode, errorCode, result);
    }

    /**
     * Handle payment result errors.
     */
    protected void handleResultError(int errorSummary, int errorCode, TaskResult result) {
        handleError(errorSummary, errorCode, result);
    }

    /**
     * Handle account errors.
     * 
     * @param errorSummary
     *            Error summary.
     * @param errorCode
     *            Error code.
     * @param result
     *            Task result.
     */
    protected void handleAccountError(int errorSummary, int errorCode, TaskResult result) {
        handleError(errorSummary, errorCode, result);
    }

    /**
     * Handle common errors.
     * 
     * @param errorSummary
     *            Error summary
     * @param errorCode
     *            Error code
     * @param result
     *            Task result
     */
    protected void handleCommonError(int errorSummary, int errorCode, TaskResult result) {
        handleError(errorSummary, errorCode, result);
    }

    /**
     * Handle errors.
     *
     * @param errorSummary The error summary.
     * @param errorCode    The error code.
     * @param result       The task result.
     */
    protected abstract void handleError(String errorSummary, int errorCode, TaskResult result);

    /**
     * Precondition: result.mError must be set, since its identifier is read. Call this only from
     * the error path.
     */
    protected final void handleError(int errorSummary, int errorCode, TaskResult result) {
        String resultString = mContext.getResources().getString(errorSummary);
        // The identifier is wrapped in brackets after the summary, as in
        // "<summary>[<identifier>]".
        String detailError = "[" + result.mError.getFullIdentifier() + "]";
        handleError(resultString + detailError, errorCode, result);
    }
}
