/*
 * Pays one order through the alipay_agreementpay channel and reports the outcome to an
 * OnPayListener. pay() sends a PayRequest. Its reply either succeeds at once, fails at once, or
 * starts a Timer that runs CheckOrderStatusTask to send ViewOrderRequest again and again until the
 * order is reported paid or the query budget runs out. mTimer is shared by pay() and clean(), and
 * clean() cancels it to stop any polling still under way.
 */
package com.xiaomi.mitv.shop2.model;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.PayRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.Timer;
import java.util.TimerTask;

public class Alipay implements MyPay {

    private static final String TAG = "Alipay";

    private final String uid;
    private final String orderId;
    private final Activity activity;
    private final OnPayListener listener;

    /**
     * Created only in pay()'s polling branches and null until then, which is why clean() checks it
     * before cancelling.
     */
    private Timer mTimer;

    public Alipay(String uid, String orderId, Activity activity, OnPayListener listener) {

        this.uid = uid;
        this.orderId = orderId;
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void clean() {

        Log.i(TAG, "clean");
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void pay() {

        Log.i(TAG, "dopay");

        PayRequest src = new PayRequest(uid, orderId, "alipay_agreementpay", true, activity);

        src.setObserver(new MyBaseRequest.MyObserver() {

            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse res) {

                if (Util.checkResponse(res)) {

                    AlipayBankgoResponse ctl = AlipayBankgoResponse.parse(res.getResponse());
                    // Success is reported only while the activity is not finishing; otherwise the
                    // reply falls through to the checks below.
                    if (ctl.isPaySuccess() && isActivityValid()) {

                        listener.onSuccess();
                    } else if (ctl.shouldCheckOrder()) {

                        mTimer = new Timer();
                        CheckOrderStatusTask task = new CheckOrderStatusTask(uid,
                                orderId, 3, activity.getString(R.string.pay_error_timeout));
                        mTimer.schedule(task, 2000, 2000);
                    } else if (ctl.check_order == 1) {
                        String msg = ctl.getErrorMessage();
                        listener.onError(msg);

                        // keep polling the order status until it is paid
                        mTimer = new Timer();
                        CheckOrderStatusTask task = new CheckOrderStatusTask(uid,
                                orderId, Integer.MAX_VALUE, activity.getString(R.string.pay_error_timeout));
                        mTimer.schedule(task, 5000, 5000);
                    } else {
                        String msg = ctl.getErrorMessage();
                        listener.onError(msg);
                    }
                } else {
                    // A reply that Util.checkResponse rejects is reported as a server error, and
                    // no polling starts.
                    listener.onError(activity.getString(R.string.sever_error));
                }
            }

            @Override
            public void onBeforeSendDone(MyBaseRequest request, DKResponse src) {
            }

            @Override
            public void onAbort() {
                // An aborted PayRequest is reported as a generic payment error.
                listener.onError(activity.getString(R.string.pay_error));
            }
        });

        src.send();
    }

    private boolean isActivityValid() {
        return !activity.isFinishing();
    }

    /**
     * Polls the order status once per timer tick. maxCount holds the queries left: each run with a
     * positive count decrements it and sends one ViewOrderRequest, and the run that finds 0
     * cancels the task and reports errorMsg. With max 3, runs 1 to 3 query (3→2→1→0) and run 4
     * reports the error. A negative count is never decremented, so polling then continues until
     * payment is confirmed or the timer is cancelled.
     */
    class CheckOrderStatusTask extends TimerTask {

        private final String uid;
        private final String order;
        private int maxCount;
        private final String errorMsg;

        public CheckOrderStatusTask(String uid, String order, int max, String error) {
            this.uid = uid;
            this.order = order;
            this.maxCount = max;
            this.errorMsg = error;
        }

        @Override
        public void run() {

            Log.i("CheckOrderStatusTask", "check order status run! : " + maxCount);

            if (maxCount == 0) {

                cancel();
                listener.onError(errorMsg);

            } else {

                if (maxCount > 0) {
                    maxCount--;
                }

                ViewOrderRequest src = new ViewOrderRequest(uid, order, activity);
                src.setObserver(new MyBaseRequest.MyObserver() {

                    @Override
                    public void onBeforeSendDone(MyBaseRequest request, DKResponse src) {
                    }

                    @Override
                    public void onRequestCompleted(MyBaseRequest request, DKResponse src) {

                        if (Util.checkResponse(src)) {

                            Log.i(TAG, "ViewOrderRequest res: " + src.getResponse());
                            OrderStatus ctl = OrderStatus.parse(src.getResponse());
                            // A reply that fails the check or has a non-zero header code is
                            // ignored, and the next tick queries again.
                            if (ctl.header.code == 0) {

                                Log.i(TAG, "ViewOrderRequest is pay done: " + ctl.isPayDone);
                                if (ctl.isPayDone) {

                                    // Cancelling first means no further ticks run, so neither
                                    // another query nor a timeout error follows the success.
                                    CheckOrderStatusTask.this.cancel();
                                    listener.onSuccess();
                                }
                            }
                        }
                    }

                    @Override
                    public void onAbort() {
                    }
                });
                src.send();
            }
        }
    }
}
