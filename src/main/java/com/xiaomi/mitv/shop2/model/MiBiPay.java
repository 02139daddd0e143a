/*
 * Sends a payment request through BaseConnectionTask, then polls for the recharge result on a
 * Timer and reports the outcome to an OnPayListener. pay starts MiBiPayTask, and its reply decides
 * the next step. On a pay-success or in-process result code, it schedules QueryReChargeResultTask
 * every 5000 ms. Each tick of that task starts a new QueryReChargeResult query until its count
 * runs out. mTimer is the state these pieces share: it is created in the payment reply handler and
 * cancelled by showSuccess or clean.
 */
package com.xiaomi.mitv.shop2.model;

import android.content.Context;
import android.util.Log;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.network.ApiConfig;
import com.xiaomi.xmsf.payment.data.BaseConnectionTask;
import com.xiaomi.xmsf.payment.data.Connection;
import com.xiaomi.xmsf.payment.data.ConnectionAccount;
import com.xiaomi.xmsf.payment.model.Session;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MiBiPay
    implements MyPay {
    private static final String TAG = "MiBiPay";

    private final Context context;

    private final Session session;

    private final String uid;
    private final String chargeFee;
    private final String pid;
    private final String targetId;
    /**
     * May be null; both report helpers check it before calling.
     */
    private final OnPayListener listener;

    /**
     * Null until a payment reply asks for polling, and set back to null whenever it is cancelled.
     */
    private Timer mTimer;

    public MiBiPay(Context context, Session session, String uid, String chargeFee, String pid, String targetId, OnPayListener listener) {
        this.context = context;
        this.session = session;
        this.uid = uid;
        this.chargeFee = chargeFee;
        this.pid = pid;
        this.targetId = targetId;
        this.listener = listener;
    }

    /**
     * Returns at once; the outcome arrives later through the listener.
     */
    @Override
    public void pay() {
        Log.i(TAG, String.format("MiBiPay dopay uid:%s chargeFee:%s pid:%s targetId:%s", uid, chargeFee, pid, targetId));
        MiBiPayTask task = new MiBiPayTask();
        task.execute();
    }

    /**
     * Stops polling. Calling it again, or before any polling started, does nothing because of the
     * null check.
     */
    @Override
    public void clean() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void showErrorMessage(String errorMessage) {
        if (listener != null) {
            listener.onError(errorMessage);
        }
    }

    /**
     * Reports success and cancels the timer, so no further ticks start new queries.
     */
    private void showSuccess() {
        if (listener != null) {
            listener.onSuccess();
        }
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private String getString(int resid) {
        return context.getString(resid);
    }

    /**
     * One status query, sent with the session's user id and the pid passed in as processId.
     */
    private class QueryReChargeResult extends BaseConnectionTask
    {
        private static final String TAG = "queryRechargeResult";
        private String mProcessId;

        public QueryReChargeResult(Context paramContext, Session paramSession, String paramString)
        {
            super(paramContext, paramSession);
            this.mProcessId = paramString;
        }

        protected Connection getConnection()
        {
            String url = ApiConfig.getMibiQueryUrl();
            ConnectionAccount conn = new ConnectionAccount(this.mSession, url);
            Connection.Parameter param = conn.new Parameter();
            param.add("userId", this.mSession.getUserId());
            param.add("processId", this.mProcessId);
            return conn;
        }

        protected boolean handleServerErrorCode(int errCode) {
            Log.d(TAG, "handleServerErrorCode = " + errCode);

            return super.handleServerErrorCode(errCode);
        }

        /**
         * Only chargeStatus TRADE_SUCCESS with payStatus 200 reports success; any other content
         * leaves polling running. The method returns OK whatever the reply holds.
         */
        protected Connection.NetworkError parseResultInSuccess(JSONObject json)
        {
            Log.i(TAG, "queryReChargeResult.parseResultInSuccess:" + json.toString());

            String chargeStatus = json.optString("chargeStatus");
            if (chargeStatus.equals("TRADE_SUCCESS")) {
                int code = json.optInt("payStatus");
                Log.d(TAG, "recharge result = "+ code);
                switch(code) {
                    case 200:
                        showSuccess();
                        break;
                    case 1985:
                    default:
                        break;
                }
            }
            return Connection.NetworkError.OK;
        }

        /**
         * Errors from a single query are only logged; the next timer tick simply sends another.
         */
        protected void handleError(int errorTitle, int errorSummary, int returnCode) {
            Log.d(TAG, "handleError" + returnCode);
        }

        protected void handleSuccess()
        {
        }
    }

    /**
     * Counts down ticks. Starting at 10, it sends 10 queries, and on the 11th tick, about 50
     * seconds in at the 5000 ms period, it cancels itself and reports a timeout.
     */
    private class QueryReChargeResultTask extends TimerTask
    {
        private int maxCount;

        public QueryReChargeResultTask(int paramInt)
        {
            this.maxCount = paramInt;
        }

        public void run()
        {
            // cancel stops only this TimerTask; the Timer stays in mTimer until clean or
            // showSuccess.
            if (this.maxCount == 0)
            {
                cancel();
                showErrorMessage(MiBiPay.this.getString(R.string.pay_error_timeout));
            }
            else
            {
                // Counts above 0 step down by one; Integer.MAX_VALUE is large enough that 0 is
                // effectively never reached.
                if (this.maxCount > 0) {
                    this.maxCount -= 1;
                }
                QueryReChargeResult queryReChargeResult = new QueryReChargeResult(context, session, pid);
                queryReChargeResult.execute(new Void[0]);
            }
        }
    }

    /**
     * The payment request itself, carrying uid, chargeFee, pid as processId, and targetId.
     */
    private class MiBiPayTask extends BaseConnectionTask {
        public MiBiPayTask() {
            super(context, session);
        }

        @Override
        protected Connection getConnection() {
            String url = ApiConfig.getMibiPayUrl();
            ConnectionAccount conn = new ConnectionAccount(this.mSession, url);
            Connection.Parameter param = conn.new Parameter();
            param.add("userId", uid);
            param.add("chargeFee", chargeFee);
            param.add("userId", uid);
            param.add("processId", pid);
            param.add("targetId", targetId);
            return conn;
        }

        @Override
        protected Connection.NetworkError parseResultInSuccess(JSONObject result) {
            Log.i(TAG, "MyTask.parseResultInSuccess: " + result.toString());
            Log.i(TAG, "queryReChargeResult.parseResultInSuccess:" + result.toString());

            // result_code picks the branch. ORDER_SUCCESS_PAY_SUCCESS polls for up to 10 queries.
            // ORDER_SUCCESS_PAY_INPROCESS first reports an in-process message and then polls
            // without a practical limit, so the listener can get onError first and onSuccess
            // later. Anything else maps detail_error_code to a message.
            String error_code = result.optString("result_code");
            if ("ORDER_SUCCESS_PAY_SUCCESS".equalsIgnoreCase(error_code)) {
                mTimer = new Timer();
                // Delay 0 sends the first query at once, then one every 5000 ms.
                mTimer.schedule(new QueryReChargeResultTask(10), 0, 5000);
            } else if ("ORDER_SUCCESS_PAY_INPROCESS".equalsIgnoreCase(error_code)) {
                showErrorMessage(getString(R.string.alipay_pay_in_process));
                mTimer = new Timer();
                mTimer.schedule(new QueryReChargeResultTask(Integer.MAX_VALUE), 0, 5000);
            } else {
                String errorCode = result.optString("detail_error_code");
                if ("BUYER_BANKCARD_BALANCE_NOT_ENOUGH".equalsIgnoreCase(errorCode)
                        || "BUYER_BALANCE_NOT_ENOUGH".equalsIgnoreCase(errorCode)) {
                    showErrorMessage(getString(R.string.alipay_balance_not_enough));
                } else if ("PRODUCT_AMOUNT_LIMIT_ERROR".equalsIgnoreCase(errorCode)) {
                    showErrorMessage(getString(R.string.alipay_day_limit_error));
                } else {
                    showErrorMessage(getString(R.string.pay_error));
                }
            }

            return Connection.NetworkError.OK;
        }

        @Override
        protected void handleError(int errorTitle, int errorSummary, int errorCode) {
            Log.i(TAG, "handleError:" + getString(errorTitle));
            Log.i(TAG, "handleError:" + getString(errorSummary));
            Log.i(TAG, "handleError:" + errorCode);
            showErrorMessage(getString(errorTitle));
        }

        @Override
        protected void handleSuccess() {
            Log.i(TAG, "handleSuccess");
        }

        /**
         * errcode 21525 maps to ORDER_ERROR. Anything else is OK, including a null result or a
         * missing errcode, for which optInt gives 0.
         */
        protected Connection.NetworkError parseResultInCommon(JSONObject result) {
            if (result != null) {
                int code = result.optInt("errcode");
                if (code == 21525)
                    return Connection.NetworkError.ORDER_ERROR;
            }
            return Connection.NetworkError.OK;
        }
    }
}
