/*
 * Polls the status of one trade and turns each answer into a QueryCallback outcome. Every poll
 * that ResultQuerier schedules calls queryResult, which starts a QueryTradeStatusTask through the
 * adapter and sends the id given to start as "tradeId". A trade that is still waiting, or a
 * network error, schedules another poll while intervals remain, and ends in onTimeout or onFailed
 * once they run out. Success, closure and cancellation report once and schedule nothing further.
 */
package com.norlatix.ucashier.ui;

import android.content.Context;
import android.text.TextUtils;

import com.norlatix.common.base.TaskManager;
import com.norlatix.common.data.SortedParameter;
import com.norlatix.ucashier.task.BaseUCashierTaskAdapter;
import com.norlatix.ucashier.task.QueryTradeStatusTask;

public class PayResultQuerier extends ResultQuerier {

    /**
     * Built once in the constructor and restarted for every poll, so all polls share one adapter
     * and one task instance.
     */
    private QueryTradeStatusTaskAdapter mQueryTradeTaskAdapter;

    public PayResultQuerier(Context context, TaskManager taskManager) {
        mQueryTradeTaskAdapter = new QueryTradeStatusTaskAdapter(context, taskManager);
    }

    @Override
    public void queryResult() {
        mQueryTradeTaskAdapter.start();
    }

    private class QueryTradeStatusTaskAdapter extends
            BaseUCashierTaskAdapter<QueryTradeStatusTask, Void, QueryTradeStatusTask.Result> {

        public QueryTradeStatusTaskAdapter(Context context, TaskManager taskManager) {
            super(context, taskManager, new QueryTradeStatusTask(context));
        }

        @Override
        protected SortedParameter onPrepareParameters() {
            SortedParameter parameter = new SortedParameter();

            // mQueryId is set by start before the first poll is scheduled, so each request carries
            // the id of the current query.
            parameter.add("tradeId", mQueryId);

            return parameter;
        }

        @Override
        protected void handleNetworkError(int resId, int resultCode, QueryTradeStatusTask.Result result) {
            // Network errors are retried instead of being reported at once; the message comes from
            // the string resource.
            handleTradeRetry(resultCode, mContext.getString(resId), result);
        }

        @Override
        protected void handleError(String msg, int resultCode, QueryTradeStatusTask.Result result) {
            if (mCallback != null) {
                mCallback.onFailed(resultCode, msg);
            }
        }

        @Override
        protected void handleSuccess(QueryTradeStatusTask.Result result) {
            // A status other than these four gives no callback and schedules no further poll.
            if (TextUtils.equals(result.mTradeStatus, "TRADE_SUCCESS")) {
                handleTradeSuccess(result);
            } else if (TextUtils.equals(result.mTradeStatus, "WAIT_PAY")) {
                handleTradeWait(result.mTradeStatusDesc, result);
            } else if (TextUtils.equals(result.mTradeStatus, "TRADE_CLOSED")) {
                handleTradeClosed(result.mTradeStatusDesc, result);
            } else if (TextUtils.equals(result.mTradeStatus, "TRADE_CANCEL")) {
                handleTradeCancel(result.mTradeStatusDesc, result);
            }

        }

        protected void handleTradeSuccess(QueryTradeStatusTask.Result result) {
            if (mCallback != null) {
                mCallback.onSuccess(result.mTradeResult);
            }
        }

        protected void handleTradeCancel(String msg, QueryTradeStatusTask.Result result) {
            if (mCallback != null) {
                // Cancelled and closed trades both report code 2, with the server's status
                // description as the message.
                mCallback.onFailed(2, msg);
            }
        }

        protected void handleTradeClosed(String msg, QueryTradeStatusTask.Result result) {
            if (mCallback != null) {
                mCallback.onFailed(2, msg);
            }
        }

        protected void handleTradeWait(String msg, QueryTradeStatusTask.Result result) {
            // hasNext turns false after stop or when the interval sequence is used up, and the
            // second case becomes a timeout.
            if (hasNext()) {
                query();
            } else if (mCallback != null) {
                mCallback.onTimeout();
            }
        }

        /**
         * Only the last failed attempt reaches the callback, carrying that attempt's code and
         * message.
         */
        protected void handleTradeRetry(int resultCode, String msg, QueryTradeStatusTask.Result result) {
            if (hasNext()) {
                query();
            } else if (mCallback != null) {
                mCallback.onFailed(resultCode, msg);
            }
        }

    }

}
