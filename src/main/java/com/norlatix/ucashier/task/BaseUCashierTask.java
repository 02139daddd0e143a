/*
 * Base for tasks that call the cashier server: run sends the connection a subclass builds and
 * sorts the reply by its errcode. The errcode and errDesc are copied into the result before
 * branching, so they are present whether parsing succeeds or an error is thrown. Success goes to
 * parseResultInSuccess, and every other code is thrown out of run as a PaymentException subtype.
 */
package com.norlatix.ucashier.task;

import android.content.Context;

import com.norlatix.common.base.BaseErrorHandleTask;
import com.norlatix.common.data.CommonConstants;
import com.norlatix.common.data.Connection;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.common.exception.AccountException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServiceTokenExpiredException;

import org.json.JSONObject;

/**
 * A cashier server call: sends the connection a subclass builds and hands a successful answer
 * (errcode 200) to the subclass. Other answers become errors: an expired service token, an
 * account error (user error range) or a result error carrying the server's errDesc.
 */
public abstract class BaseUCashierTask<Progress, TaskResult extends BaseUCashierTask.Result>
        extends BaseErrorHandleTask<Progress, TaskResult> {
    /**
     * Holds the application context, so a task never keeps a reference to the activity that
     * created it.
     */
    protected Context mContext;

    public BaseUCashierTask(Context context, Class<TaskResult> resultClazz) {
        super(resultClazz);
        mContext = context.getApplicationContext();
    }

    @Override
    protected void run(SortedParameter params, TaskResult result) throws PaymentException {
        JSONObject json = getConnection(params).requestJSON();
        // A reply without errcode gets Mgc.DEFAULT_ERROR. A missing errDesc becomes an empty
        // string rather than null.
        int errcode = json.optInt(CommonConstants.KEY_ERR_CODE, CommonConstants.Mgc.DEFAULT_ERROR);
        String errDesc = json.optString(CommonConstants.KEY_ERR_DESC);
        result.mErrorCode = errcode;
        result.mErrorDesc = errDesc;
        if (errcode == CommonConstants.Mgc.SUCCESS) {
            parseResultInSuccess(json, result);
        } else if (errcode == CommonConstants.Mgc.USER_SERVICE_TOKEN_EXPIRED) {
            throw new ServiceTokenExpiredException();
        } else if (errcode == CommonConstants.Mgc.USER_ACCOUNT_FROZEN_ERROR) {
            throw new AccountException(errDesc);
        } else {
            // Every other code lands here with the code and description in the message: code 7
            // with errDesc "busy" gives "7 busy".
            throw new ResultException(errcode + " " + errDesc);
        }
    }

    /**
     * Called once per run with that run's parameters.
     */
    protected abstract Connection getConnection(SortedParameter params);

    /**
     * Only reached on success, and it may throw a PaymentException of its own.
     */
    protected abstract void parseResultInSuccess(JSONObject json, TaskResult result)
            throws PaymentException;

    public static class Result extends BaseErrorHandleTask.Result {
        /** The server's errcode and errDesc. */
        public int mErrorCode;
        public String mErrorDesc;
    }
}
