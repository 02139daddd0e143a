/*
 * Shows a QR code for paying an order without an account. The screen uses Alipay scan styling, or
 * WeChat styling for any other PAY_TYPE, and shows price, shipment and address details. The QR
 * bitmap must be handed in through setQRImage before the view is created, because onCreateView
 * puts mbitmap into the QRView. A Timer polls the order every five seconds with an
 * AnonymousOrderRequest. Once the order reports paid, the task cancels itself, records the pay
 * type, opens PayDoneActivity and finishes the host with RESULT_OK. onDestroy cancels the timer,
 * so polling stops with the fragment.
 */
package com.xiaomi.mitv.shop2.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.PayDoneActivity;
import com.xiaomi.mitv.shop2.R;
import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.model.CheckoutResponse;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.OrderStatus;
import com.xiaomi.mitv.shop2.model.ProductManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousOrderRequest;
import com.xiaomi.mitv.shop2.util.MyMiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;
import com.xiaomi.mitv.shop2.widget.MyTitleView;
import com.xiaomi.mitv.shop2.widget.QRView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AnonymousAlipayQRFragment extends BasePayFragment {
    private QRView mImageView;
    /**
     * Set by setQRImage. It is null if nothing was set before onCreateView.
     */
    private Bitmap mbitmap;
    /**
     * Created in onCreateView and cancelled in onDestroy.
     */
    private Timer mTimer;
    private View mView;
    /**
     * Picks the Alipay or WeChat styling, and is recorded in statistics and preferences once the
     * order is paid.
     */
    private String mPayType;
    private boolean mIsJD;
    private boolean mShowXM;
    private String orderId;
    public static final String TAG = "AnonymousAlipayQR";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.anonymous_alipay_bind_qr_page, container, false);
        MyTitleView myTitleView = (MyTitleView) mView.findViewById(R.id.title_view);
        TextView info = (TextView) mView.findViewById(R.id.alipay_bind_info);
        QRView qrView = (QRView) mView.findViewById(R.id.qr_view);

        String amount = getArguments().getString("AMOUNT_KEY");
        mPayType = getArguments().getString("PAY_TYPE");
        mIsJD = getArguments().getBoolean("IS_JD");
        orderId = getArguments().getString("ORDER_ID");
        mShowXM = getArguments().getBoolean("SHOW_XM_PAY");

        // Only the Alipay scan type, compared ignoring case, gets the Alipay icon, title and extra
        // tip. Every other value, including a missing PAY_TYPE, gets the WeChat styling.
        if ("PAY_TYPE_ALIPAY_SAOMA".equalsIgnoreCase(mPayType)) {
            qrView.setIcon(R.drawable.alipay);
            myTitleView.setTitle(R.string.ali_pay_bind_title);
            info.setText(Html.fromHtml(getString(R.string.use_alipay_saoma_app, amount)));
            mView.findViewById(R.id.alipay_bind_tips_4).setVisibility(View.VISIBLE);
        } else {
            qrView.setIcon(R.drawable.weixin);
            myTitleView.setTitle(R.string.weixin_pay);
            info.setText(Html.fromHtml(getString(R.string.use_weixin_saoma_app, amount)));
            mView.findViewById(R.id.alipay_bind_tips_4).setVisibility(View.GONE);
        }

        // This is the same qr_view already looked up as qrView above.
        mImageView = (QRView) mView.findViewById(R.id.qr_view);
        mImageView.setQRImage(mbitmap);

        TextView payInfo = (TextView) mView.findViewById(R.id.pay_info);
        // The format takes product money, shipment id and total amount, in that order, and is
        // rendered as HTML.
        payInfo.setText(Html.fromHtml(
                getString(R.string.anonymous_pay_info,
                        getArguments().getString("PRODUCT_MONEY_KEY"),
                        getArguments().getString("SHIPMENT_ID"),
                        amount)
        ));

        TextView address = (TextView)mView.findViewById(R.id.pay_selection_address_info);
        String addressInfo = getArguments().getString("ADDRESS_INFO_KEY");
        // An address argument takes priority. Otherwise the address from the current checkout
        // response is used. If neither exists, the view keeps its layout visibility.
        if (!TextUtils.isEmpty(addressInfo)) {
            address.setVisibility(View.VISIBLE);
            address.setText(addressInfo);
        } else {
            CheckoutResponse currentCheckoutResponse = ProductManager.INSTANCE.getCurrentCheckoutResponse();
            if(currentCheckoutResponse != null) {
                Address addr = currentCheckoutResponse.body.address;
                if (addr != null) {
                    address.setVisibility(View.VISIBLE);
                    // The phone number is shown through getHiddenTel, followed by province, city,
                    // district and street.
                    address.setText(getString(R.string.address_info, addr.consignee,
                            addr.getHiddenTel(), addr.province_name, addr.city_name,
                            addr.district_name, addr.address));
                }
            }
        }

        // With SHOW_XM_PAY set, the select button is relabelled as Xiaomi pay; otherwise it keeps
        // its layout text.
        if (mShowXM) {
            TextView goBind = (TextView) mView.findViewById(R.id.btn_pay_select);
            goBind.setText(R.string.xiaomi_pay);
        }

        setJDButton();

        // 每5秒检查一下订单状态
        mTimer = new Timer();
        // The first check runs after 5000 ms, then every 5000 ms after that, on the Timer's
        // background thread rather than the UI thread.
        mTimer.schedule(new CheckOrderStatusTask(), 5000, 5000);
        return mView;
    }


    private void setJDButton() {
        if (mIsJD) {
            mView.findViewById(R.id.btn_jd).setVisibility(View.VISIBLE);
        } else {
            mView.findViewById(R.id.btn_jd).setVisibility(View.GONE);
        }
    }

    /**
     * Must be called before onCreateView, which reads mbitmap once. A later call does not update
     * the QRView.
     */
    public void setQRImage(Bitmap mbitmap) {
        this.mbitmap = mbitmap;
    }

    @Override
    public void onDestroy() {
        // The timer is cancelled in onDestroy, not onDestroyView, so polling goes on while the
        // view is gone but the fragment still exists.
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Each run builds a new "view" request for orderId. The result is acted on only when the
     * activity is valid and the response passes its check.
     */
    class CheckOrderStatusTask extends TimerTask {

        @Override
        public void run() {
            // 检查订单状态
            Log.i(TAG, "check order status run!");
            AnonymousOrderRequest request = new AnonymousOrderRequest(orderId, "view");
            request.setObserver(new MyBaseRequest.MyObserver() {

                @Override
                public void onAbort() {
                }

                @Override
                public void onBeforeSendDone(MyBaseRequest request,
                        DKResponse response) {
                }

                @Override
                public void onRequestCompleted(MyBaseRequest request,
                        DKResponse dkResponse) {
                    if (Util.isActivityValid(getActivity()) && Util.checkResponse(dkResponse)) {
                        Log.i(TAG, "ViewOrderRequest res: " + dkResponse.getResponse());
                        OrderStatus status = OrderStatus.parse(dkResponse.getResponse());
                        // A non-zero header code, an unpaid order or a failed response does
                        // nothing here, and the next tick tries again.
                        if (status.header.code == 0) {
                            Log.i(TAG, "ViewOrderRequest is pay done: " + status.isPayDone);
                            if (status.isPayDone) {
                                Map<String, String> map = new HashMap<String, String>();
                                map.put("PAY_TYPE", mPayType);
                                MyMiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_PAY_DONE", map);
                                // Cancelling this task stops later ticks, so the pay-done screen
                                // opens only once. The Timer object itself lives until onDestroy.
                                CheckOrderStatusTask.this.cancel();

                                // The pay type is saved to preferences before PayDoneActivity
                                // starts.
                                MyPreferenceManager.INSTANCE.putString("PAY_TYPE", mPayType);
                                Intent in = new Intent();
                                // The intent's target class is set against the application
                                // context, but the launch goes through the fragment's
                                // startActivity.
                                in.setClass(App.getInstance().getApplicationContext(), PayDoneActivity.class);
                                in.putExtra("ORDER_ID", orderId);
                                startActivity(in);

                                // The host is finished with RESULT_OK only if it is still attached
                                // and not already finishing.
                                if (getActivity() != null && !getActivity().isFinishing()) {
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                        }
                    }
                }
            });
            request.send();
        }

    }
}
