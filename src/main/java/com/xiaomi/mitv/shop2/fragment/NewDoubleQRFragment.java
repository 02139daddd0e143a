/*
 * Shows WeChat and Alipay QR codes for one order, then polls the order's status until it is paid.
 * The caller must pass the bitmaps through setQRImage before the view is created. onCreateView
 * then fills the order, address and QR views from the arguments and starts a Timer that sends a
 * status request every five seconds. The first unpaid response supplies the expiry time, which
 * drives a one-second countdown on a main-looper Handler. A paid response opens PayDoneActivity
 * and finishes the host activity, and onDestroy stops both the Timer and the Handler.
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

public class NewDoubleQRFragment extends BasePayFragment {
    private Timer mTimer;
    private TextView mTimerTextView;
    /**
     * Order expiry in epoch seconds, compared against System.currentTimeMillis()/1000. It is -1
     * until the first unpaid status response sets it, and any value at or below zero lets the next
     * such response set it again.
     */
    private long ttl = -1;
    private View mView;
    private String mOrderId;
    private String mUid;
    private boolean mAnonymousBuy;
    private boolean mCF;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // IS_JD picks the layout that has the JD button, and the same flag later makes that button
        // visible and records a JD_SHOW event.
        boolean showJD = getArguments().getBoolean("IS_JD");
        if (showJD) {
            mView = inflater.inflate(R.layout.new_double_qr_fragment, container, false);
        } else {
            mView = inflater.inflate(R.layout.double_qr_fragment, container, false);
        }

        // With neither QR bitmap set through setQRImage, no view is returned and no polling Timer
        // is started.
        if (mWeixinQR == null && mAlipayQR == null) {
            return null;
        }
        String orderPriceStr = getArguments().getString("AMOUNT_KEY");
        mOrderId = getArguments().getString("ORDER_ID");
        getArguments().getBoolean("SHOW_XM_PAY");
        // The Xiaomi pay button is never shown, whatever the arguments say.
        boolean showXM = false;
        mUid = getArguments().getString("UID");
        mAnonymousBuy = getArguments().getBoolean("ANONYMOUS_BUY");
        mCF = getArguments().getBoolean("CROWD_FUNDING", false);

        TextView title = (TextView) mView.findViewById(R.id.alipay_order_info);
        String shipmentId = getArguments().getString("SHIPMENT_ID");
        // A non-empty SHIPMENT_ID selects the order-info string that also shows it; otherwise only
        // the price and order id are formatted.
        if (!TextUtils.isEmpty(shipmentId)) {
            title.setText(getString(R.string.double_qr_order_info, orderPriceStr, getArguments().getString("SHIPMENT_ID"), mOrderId));
        } else {
            title.setText(getString(R.string.double_qr_order_info_2, orderPriceStr, mOrderId));
        }
        TextView addressInfo = (TextView)mView.findViewById(R.id.pay_selection_address_info);
        String addressStr = getArguments().getString("ADDRESS_INFO_KEY");
        // A caller-supplied address string wins. Otherwise the address of the current checkout
        // response, if there is one, is formatted with a masked phone number. When neither exists
        // the view keeps the visibility set in its layout.
        if (!TextUtils.isEmpty(addressStr)) {
            addressInfo.setVisibility(View.VISIBLE);
            addressInfo.setText(addressStr);
        } else {
            CheckoutResponse checkoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            if (checkoutResponse != null) {
                Address address = checkoutResponse.body.address;
                if (address != null) {
                    addressInfo.setVisibility(View.VISIBLE);
                    addressInfo.setText(getString(R.string.address_info, address.consignee, address.getHiddenTel(),
                            address.province_name, address.city_name, address.district_name, address.address));
                }
            }
        }
        mTimerTextView = (TextView)mView.findViewById(R.id.order_cancel_timer);

        // Each QR view is filled only when its bitmap was given, so one payment method can be left
        // blank.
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

        if (showJD) {
            mView.findViewById(R.id.btn_jd).setVisibility(View.VISIBLE);
            MyMiStatInterface.recordCountEvent("JD_STAT", "JD_SHOW");
        }

        if (showXM) {
            mView.findViewById(R.id.btn_goto_xm).setVisibility(View.VISIBLE);
        }

        // The first status check runs at once, then every 5000 ms on the Timer's own thread. It
        // stops when the task cancels itself on payment or when onDestroy cancels the Timer.
        mTimer = new Timer();
        mTimer.schedule(new CheckOrderStatusTask(), 0, 5000);

        return mView;
    }

    /**
     * Set through setQRImage, which must run before onCreateView for the QR codes to appear.
     */
    private Bitmap mWeixinQR;
    private Bitmap mAlipayQR;

    public void setQRImage(Bitmap weixinQR, Bitmap alipayQR) {
        mWeixinQR = weixinQR;
        mAlipayQR = alipayQR;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer =  null;
        }
        // Removing every callback keeps a pending countdown tick from touching views after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
    }

    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shows the remaining time as hours, minutes and seconds and reschedules itself each second
     * while time remains. For example, ttl - now = 3725 gives 1 hour, 3725/60 % 60 = 2 minutes and
     * 3725 % 60 = 5 seconds. At zero or below it shows the invalid-order text and does not
     * reschedule.
     */
    private Runnable mUpdateTimerTask = new Runnable() {
        @Override
        public void run() {
            // Does nothing once the activity is gone, which also ends the chain of countdown
            // ticks.
            if (Util.isActivityValid(getActivity())) {
                long current = System.currentTimeMillis() / 1000;
                long diff = ttl - current;
                if (diff > 0) {
                    long hour = TimeUnit.SECONDS.toHours(diff);
                    long min = TimeUnit.SECONDS.toMinutes(diff) % 60;
                    long second = TimeUnit.SECONDS.toSeconds(diff) % 60;
                    mTimerTextView.setText(Html.fromHtml(getString(R.string.order_timer_task, Util.formatTimer(hour), Util.formatTimer(min), Util.formatTimer(second))));
                    startUpdateTimer();
                } else {
                    mTimerTextView.setText(Html.fromHtml(getString(R.string.order_invalid)));
                }
            }
        }
    };

    private void startUpdateTimer(){
        // Clearing all pending callbacks first keeps at most one tick queued, so repeated posts
        // cannot make the countdown run faster.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.postDelayed(mUpdateTimerTask, 1000);
    }

    /**
     * Run by mTimer; each run sends one status request for mOrderId.
     */
    class CheckOrderStatusTask extends TimerTask {
        @Override
        public void run() {
            startCheckOrderStatus();
        }
        private void startCheckOrderStatus() {
            MyDuokanBaseRequest orderStatusRequest;
            // Anonymous crowd-funding orders, other anonymous orders and signed-in orders each use
            // their own request, and only the signed-in request sends mUid.
            if (mAnonymousBuy && mCF) {
                orderStatusRequest = new CrowdFundingAnonymousOrderDetailRequest(mOrderId);
            } else if (mAnonymousBuy) {
                orderStatusRequest = new AnonymousOrderRequest(mOrderId, "view");
            } else {
                orderStatusRequest = new ViewOrderRequest(mUid, mOrderId, getActivity());
            }
            orderStatusRequest.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                    // A response is ignored, and polling simply continues, when the activity is
                    // gone, when it fails Util.checkResponse, or when its header code is not zero.
                    if (Util.isActivityValid(getActivity()) && Util.checkResponse(response)) {
                        OrderStatus status = OrderStatus.parse(response.getResponse());
                        if (status.header.code == 0) {
                            if (status.isPayDone) {
                                Map<String, String> statiMap = new HashMap<>();
                                statiMap.put("ANONYMOUS_BUY", String.valueOf(mAnonymousBuy));
                                MyMiStatInterface.recordCountEvent("BUY_STAT_2", "BUY_DONE", statiMap);
                                // Cancelling the task stops any further scheduled polls once
                                // payment is seen.
                                CheckOrderStatusTask.this.cancel();
                                Intent intent = new Intent();
                                // The intent is built with the application context, and STATICS is
                                // passed through unchanged from the fragment arguments.
                                intent.setClass(App.getInstance().getApplicationContext(), PayDoneActivity.class);
                                intent.putExtra("STATICS", getArguments().getString("STATICS"));
                                intent.putExtra("ORDER_ID", mOrderId);
                                startActivity(intent);
                                // RESULT_OK tells whoever started the host activity that payment
                                // finished.
                                if(getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            } else {
                                // Only an unpaid response that arrives while ttl is still at or
                                // below zero starts the countdown. Later responses leave the
                                // running countdown alone.
                                if (ttl <= 0) {
                                    ttl = status.ttl;
                                    mHandler.post(mUpdateTimerTask);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request, DKResponse response) {

                }

                @Override
                public void onAbort() {

                }
            });
            orderStatusRequest.send();
        }
    }
}
