/*
 * Maps each error kind a cashier task can raise to a string resource and a numeric error code, and
 * passes both to the matching handler of the error-handling base. It routes success to
 * handleSuccess. Subclasses only implement handleSuccess and inherit this mapping.
 */
package com.norlatix.ucashier.task;

import android.content.Context;

import com.norlatix.common.base.BaseErrorHandleTaskAdapter;
import com.norlatix.common.base.TaskManager;
import com.norlatix.common.exception.CertificateDateNotValidException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ServerException;
import com.norlatix.common.exception.ServiceTokenExpiredException;
import com.norlatix.ucashier.R;

/**
 * Runs a cashier task and turns each kind of error into its cashier error text and code.
 */
public abstract class BaseUCashierTaskAdapter<TaskType extends BaseUCashierTask<Progress, TaskResult>,
        Progress, TaskResult extends BaseUCashierTask.Result>
        extends BaseErrorHandleTaskAdapter<TaskType, Progress, TaskResult> {
    /**
     * Error codes passed along with the matching error text. Every network error shares 3,
     * whatever its cause.
     */
    public static final int ERROR_CODE_NETWORK = 3;
    public static final int ERROR_CODE_AUTH = 5;
    public static final int ERROR_CODE_SERVER = 6;
    public static final int ERROR_CODE_ACCOUNT_CHANGED = 10;
    public static final int ERROR_CODE_RESULT = 16;
    public static final int ERROR_CODE_COMMON = 1;

    public BaseUCashierTaskAdapter(Context context, TaskManager taskManager, TaskType task) {
        super(context, taskManager, task);
    }

    @Override
    protected void dispatchNetworkError(PaymentException error, TaskResult result) {
        // Only the error itself and its direct cause are checked, so a certificate-date error
        // nested deeper gets the generic network text. Both texts use ERROR_CODE_NETWORK.
        if (error instanceof CertificateDateNotValidException
                || error.getCause() instanceof CertificateDateNotValidException) {
            handleNetworkError(R.string.ucashier_error_cert_date, ERROR_CODE_NETWORK, result);
        } else {
            handleNetworkError(R.string.ucashier_error_network, ERROR_CODE_NETWORK, result);
        }
    }

    @Override
    protected void dispatchAccountError(PaymentException error, TaskResult result) {
        // Every error routed here gets the same auth text and code, whatever its message.
        handleAccountError(R.string.ucashier_error_auth, ERROR_CODE_AUTH, result);
    }

    @Override
    protected void dispatchServerError(PaymentException error, TaskResult result) {
        // The HTTP status is passed on too. Only ServerExceptions may be routed here, as the cast
        // requires.
        handleServerError(R.string.ucashier_error_server, ERROR_CODE_SERVER,
                ((ServerException) error).getResponseCode(), result);
    }

    @Override
    protected void dispatchResultError(PaymentException error, TaskResult result) {
        handleResultError(R.string.ucashier_error_common, ERROR_CODE_RESULT, result);
    }

    @Override
    protected void dispatchCommonError(PaymentException error, TaskResult result) {
        // An expired service token goes through the account handler with its own code. Every other
        // common error gets the generic text and code 1.
        if (error instanceof ServiceTokenExpiredException) {
            handleAccountError(R.string.ucashier_error_account_changed, ERROR_CODE_ACCOUNT_CHANGED, result);
        } else {
            handleCommonError(R.string.ucashier_error_common, ERROR_CODE_COMMON, result);
        }
    }

    @Override
    protected final void handleTaskSuccess(TaskResult result) {
        handleSuccess(result);
    }

    /** The task ended without error. */
    protected abstract void handleSuccess(TaskResult result);
}
