/*
 * Shows WeChat and Alipay payment QR codes with order and address text, then polls the order
 * status every five seconds. When an order is reported paid it opens PayDoneActivity and finishes
 * the host activity with RESULT_OK. setQRImage must be called before the view is created; with
 * neither image set, onCreateView returns null and no polling starts. An unpaid status supplies
 * ttl, a deadline in seconds, and that drives a countdown refreshed once a second on a main-thread
 * handler. onDestroy stops both the timer and any pending countdown ticks.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.OrderStatus;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.request.CrowdFundingAnonymousOrderDetailRequest;
import com.xiaomi.mitv.shop2.request.ViewOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class DoubleQRFragment extends BasePayFragment {
    private Bitmap mAlipayQR;
    private Bitmap mWeixinQR;
    private View mView;
    private Timer mTimer;
    /**
     * -1 means no deadline is known yet. It is set from the first unpaid status with a positive
     * ttl and compared against the current epoch time in seconds.
     */
    private long ttl = -1;
    private TextView mTimerTextView;
    /**
     * Bound to the main looper so the countdown can touch mTimerTextView even when a tick is
     * started from a background callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private String mOrderId;
    private String mUid;
    private boolean mAnonymousBuy;
    private boolean mCF;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.double_qr_fragment, container, false);
        // No QR images means no view. The argument reads, the timer and the countdown below are
        // all skipped.
        if (mWeixinQR == null && mAlipayQR == null) {
            return null;
        }
        String amount = getArguments().getString("AMOUNT_KEY");
        mOrderId = getArguments().getString("ORDER_ID");
        boolean showSelect = getArguments().getBoolean("CAN_SELECT");
        boolean showJD = getArguments().getBoolean("IS_JD");
        boolean showXM = getArguments().getBoolean("SHOW_XM_PAY");
        mUid = getArguments().getString("UID");
        mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");
        mCF = getArguments().getBoolean("CROWD_FUNDING", false);
        TextView orderId = (TextView) mView.findViewById(R.id.alipay_order_info);
        // With a shipment id the order line shows amount, shipment id and order id; without one it
        // shows only amount and order id.
        if (!TextUtils.isEmpty(getArguments().getString("SHIPMENT_ID"))) {
            orderId.setText(getString(R.string.double_qr_order_info, amount, getArguments().getString("SHIPMENT_ID"), mOrderId));
        } else {
            orderId.setText(getString(R.string.double_qr_order_info_2, amount, mOrderId));
        }

        TextView addressInfo = (TextView) mView.findViewById(R.id.pay_selection_address_info);
        String addressInfoStr = getArguments().getString("ADDRESS_INFO_KEY");
        // Address text passed in the arguments wins. Otherwise the address of the current checkout
        // response is used, and the field stays hidden if neither is set.
        if (!TextUtils.isEmpty(addressInfoStr)) {
            addressInfo.setVisibility(View.VISIBLE);
            addressInfo.setText(addressInfoStr);
        } else {
            CheckoutResponse response = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            if (response != null) {
                Address current = response.body.address;
                if (current != null) {
                    addressInfo.setVisibility(View.VISIBLE);
                    addressInfo.setText(getString(R.string.address_info, current.consignee, current.getHiddenTel(), current.province_name, current.city_name, current.district_name, current.address));
                }
            }
        }

        mTimerTextView = (TextView) mView.findViewById(R.id.order_cancel_timer);
        if (mWeixinQR != null) {
            QRView weixin = (QRView) mView.findViewById(R.id.weixin_qr_view);
            weixin.setIcon(R.drawable.weixin);
            weixin.setQRImage(mWeixinQR);
        }
        if (mAlipayQR != null) {
            QRView alipay = (QRView) mView.findViewById(R.id.alipay_qr_view);
            alipay.setIcon(R.drawable.alipay);
            alipay.setQRImage(mAlipayQR);
        }
        mView.findViewById(R.id.btn_jd).setVisibility(showJD ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.btn_goto_xm).setVisibility(showXM ? View.VISIBLE : View.GONE);
        mView.findViewById(R.id.btn_pay_select).setVisibility(showSelect ? View.VISIBLE : View.GONE);
        // The first poll runs at once (delay 0), then one runs every 5000 ms until the task is
        // cancelled or the fragment is destroyed.
        mTimer =  new Timer();
        mTimer.schedule(new CheckOrderStatusTask(), 0, 5000);
        return mView;
    }

    /**
     * Only stores the bitmaps, so it has effect only if called before onCreateView. A null bitmap
     * leaves that QR view unset.
     */
    public void setQRImage(Bitmap weixin, Bitmap alipay) {
        mWeixinQR = weixin;
        mAlipayQR = alipay;
    }

    @Override
    public void onDestroy() {
        // Cancels the timer and clears queued countdown ticks so neither runs against a destroyed
        // fragment.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs on the Timer thread and sends one status request per run.
     */
    class CheckOrderStatusTask extends TimerTask {
        @Override
        public void run() {
            startCheckOrderStatus();
        }

        private void startCheckOrderStatus() {
            MyDuokanBaseRequest base = null;
            // Anonymous crowd-funding orders, other anonymous orders and signed-in orders each use
            // a different request; only the last one needs mUid.
            if (mAnonymousBuy) {
                if (mCF) {
                    base = new CrowdFundingAnonymousOrderDetailRequest(mOrderId);
                } else {
                    base = new AnonymousOrderRequest(mOrderId, "view");
                }
            } else {
                base = new ViewOrderRequest(mUid, mOrderId, getActivity());
            }
            base.setObserver(new MyBaseRequest.MyObserver() {
                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    // Responses that arrive after the activity is gone, or that fail the response
                    // check, are dropped.
                    if (!Util.isActivityValid(getActivity()) || !Util.checkResponse(response)) return;
                    OrderStatus status = OrderStatus.parse(response.getResponse());
                    if (status.header.code == 0) {
                        if (status.isPayDone) {
                            Map<String, String> statParams = new HashMap<String, String>();
                            statParams.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
                            MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_DONE", statParams);
                            // Stops further polls from this task. The Timer itself is cancelled
                            // only in onDestroy.
                            CheckOrderStatusTask.this.cancel();
                            Intent in = new Intent();
                            in.setClass(App.getInstance().getApplicationContext(), PayDoneActivity.class);
                            in.putExtra("STATICS", getArguments().getString("STATICS"));
                            in.putExtra("ORDER_ID", mOrderId);
                            startActivity(in);
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        } else {
                            // Starts the countdown only the first time an unpaid status supplies a
                            // positive ttl. Later polls neither reset the deadline nor queue a
                            // second countdown.
                            if (ttl <= 0) {
                                ttl = status.ttl;
                                mHandler.post(mUpdateTimerTask);
                            }
                        }
                    }
                }

                @Override
                public void onAbort() {

                }
            });
            base.send();
        }
    }

    /**
     * Removing every pending callback first keeps only one tick queued. Without it, each tick
     * would add another, and the countdown would speed up.
     */
    private void startUpdateTimer() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mUpdateTimerTask, 1000);
    }

    private Runnable mUpdateTimerTask = new Runnable() {
        @Override
        public void run() {
            if (!Util.isActivityValid(getActivity())) return;
            // Example: a diff of 3725 seconds gives hour 1, minute 62 % 60 = 2 and second 3725 %
            // 60 = 5.
            long now = System.currentTimeMillis() / 1000;
            long diff = ttl - now;
            if (diff > 0) {
                long hour = TimeUnit.SECONDS.toHours(diff);
                long minute = TimeUnit.SECONDS.toMinutes(diff) % 60;
                long second = TimeUnit.SECONDS.toSeconds(diff) % 60;
                mTimerTextView.setText(Html.fromHtml(getString(R.string.order_timer_task, Util.formatTimer(hour), Util.formatTimer(minute), Util.formatTimer(second))));
                startUpdateTimer();
            } else {
                mTimerTextView.setText(Html.fromHtml(getString(R.string.order_invalid)));
            }
        }
    };
}
