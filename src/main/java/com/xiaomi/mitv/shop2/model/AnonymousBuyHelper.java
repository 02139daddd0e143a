/*
 * Submits an order for a buyer who is not signed in, using the choices held in a checkout
 * response, then hands off to the Alipay payment screen. send() builds one AnonymousBuyRequest
 * from the response's address, delivery time, invoice, coupon and cart items, attaches an observer
 * and sends it, then records submit statistics. When the request completes while the activity is
 * still usable, a good reply is parsed into an order, saved locally and passed to
 * AnonymousAlipayPayActivity, and the listener hears onSucces. A bad reply goes to onError.
 */
package com.xiaomi.mitv.shop2.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.AnonymousAlipayPayActivity;
import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyBaseRequest;
import com.xiaomi.mitv.shop2.request.AnonymousBuyRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.HashMap;
import java.util.List;

public class AnonymousBuyHelper {
    private static final String TAG = "AnonymousBuyHelper";
    /**
     * Source of every order field sent, and read again in the callback for the local order's name
     * and price.
     */
    final CheckoutResponse mResponse;
    private final String mType;
    private final boolean isPresale;
    private final String mAdPos; // 广告位置
    private final String mAdOrigPos;

    /**
     * Used to launch the payment screen, and its validity decides whether the callback does
     * anything at all.
     */
    final Activity mActivity;
    final AnonymousBuyHelperListener mListener;

    /**
     * Callbacks fire only while the activity is still valid, so a listener may hear nothing if the
     * screen went away first.
     */
    public interface AnonymousBuyHelperListener {
        public void onSucces();

        public void onError(String error);
    }

    public AnonymousBuyHelper(CheckoutResponse response, String type, boolean preSale, String adPos, String adOrigPos,
            Activity activity,
            AnonymousBuyHelperListener listener) {
        this.mResponse = response;
        this.mType = type;
        this.isPresale = preSale;
        this.mAdPos = adPos;
        this.mAdOrigPos = adOrigPos;
        this.mActivity = activity;
        this.mListener = listener;
    }

    public void send() {
        // Read once so the same list is both sent and counted for the item_count statistic.
        List<CheckoutResponse.FakeCartListItem> goods = mResponse.body.fakeCartList;

        AnonymousBuyRequest request = new AnonymousBuyRequest(mitv.os.System.getDeviceID(),
                mResponse.body.address,
                mType,
                "1",
                mResponse.getSelectedDeliverTimeValue(),
                mResponse.getSelectedInvoiceValue(),
                mResponse.body.invoice_title,
                goods,
                isPresale,
                mResponse.body.coupon,
                null,
                mAdPos,
                mAdOrigPos,
                null,
                null);
        request.setObserver(new MyBaseRequest.MyObserver() {
            @Override
            public void onRequestCompleted(MyBaseRequest request, DKResponse response) {
                // If the activity has gone, the reply is dropped: no order is saved, no screen
                // opens and neither callback runs.
                if (Util.isActivityValid(mActivity)) {
                    String errorMsg = null;
                    if (Util.checkResponse(response)) {

                        Log.i(TAG, "CheckoutRequest res: " + response.getResponse());
                        AnonymousSubmitResponse submitResponse = AnonymousSubmitResponse.parse(response.getResponse());
                        Log.i(TAG, "CheckoutRequest orderId: " + submitResponse.orderId);
                        // The order is stored before the payment screen opens, with the name and
                        // total taken from the checkout response rather than from the server
                        // reply.
                        ShopDBManager.INSTANCE.addOrder(submitResponse.orderId, mResponse.getFakeOrderName(), mResponse
                                .getFakeTotalPrice(), 0);
                        Bundle bundle = new Bundle();
                        bundle.putString("ORDER_ID", submitResponse.orderId);
                        bundle.putString("AMOUNT_KEY", submitResponse.amount);
                        bundle.putString("PRODUCT_MONEY_KEY", submitResponse.productMoney);
                        bundle.putString("SHIPMENT_ID", submitResponse.shipment);
                        bundle.putString("QR_CODE_KEY", submitResponse.qr);
                        Intent i = new Intent();
                        i.setClass(mActivity, AnonymousAlipayPayActivity.class);
                        // All payment values travel nested in one bundle under PAY_PARAS_KEY, so
                        // the receiving activity must unpack that bundle first.
                        i.putExtra("PAY_PARAS_KEY", bundle);
                        mActivity.startActivity(i);
                        if (mListener != null) {
                            mListener.onSucces();
                        }
                    } else {
                        // The raw reply text is the error message, and onError fires only when
                        // that text is non-null and a listener exists.
                        errorMsg = response.getResponse();
                    }

                    if (errorMsg != null && mListener != null) {
                        mListener.onError(errorMsg);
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
        request.send();
        // Statistics are recorded after send() returns, whatever the request's outcome. item_count
        // is the number of cart entries and total_count comes from getFakeTotal(), so three
        // entries with a total of 5 report 3 and 5.
        HashMap<String, String> countParams = new HashMap<String, String>();
        countParams.put("item_count", String.valueOf(goods.size()));
        countParams.put("total_count", String.valueOf(mResponse.getFakeTotal()));
        MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BUY_WITHOUT_ACCOUNT_SUBMIT2", countParams);

        // 使用绑定账号地址，统计上报
        if (mResponse.body.address.fromBindingAccount) {
            MiStatInterface.recordCountEvent("BUY_WITHOUT_ACCOUNT_STAT", "BINDING_ACCOUNT_ADDRESS_SUBMIT");
        }
    }
}
