/*
 * Asks the server to start payment of one order. All input travels as query parameters from
 * getParameters, and getInput sends no body. The bound flag alone decides whether an extra pay
 * mode is added.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Starts paying a signed-in order with the given pay type (alipay_agreementpay, alipay_precreate,
 * weixin_native, micash_app). Without a bound agreement (bound false) the server is asked to sign
 * the agreement and pay in one go.
 */
public class PayRequest extends MyDuokanBaseRequest {
    private final String mUid;
    private final String mOrderId;
    private final String mPayType;
    private final boolean mBound;

    public PayRequest(String uid, String orderId, String payType, boolean bound, Activity activity) {
        super(true, activity);
        mUid = uid;
        mOrderId = orderId;
        mPayType = payType;
        mBound = bound;
    }

    @Override
    protected byte[] getInput() {
        // No body: uid, orderId and payType are all sent as parameters.
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/bankgo";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("orderId", mOrderId));
        paras.add(new BasicNameValuePair("payType", mPayType));
        // Only an unbound account adds pay_mode=agreement_and_pay; with bound true the list holds
        // exactly uid, orderId and payType.
        if (!mBound) {
            paras.add(new BasicNameValuePair("pay_mode", "agreement_and_pay"));
        }
        return paras;
    }
}
