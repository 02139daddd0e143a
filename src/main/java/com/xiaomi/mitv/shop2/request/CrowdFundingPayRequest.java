/*
 * Asks /crowdfunding/order/pay to start paying one crowd-funding order for a signed-in user. It
 * sends uid, orderId and a fixed pay value as parameters and no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingPayRequest extends MyDuokanBaseRequest {
    private String mUid;
    private final String mOrderId;

    public CrowdFundingPayRequest(String uid, String orderId, Activity activity) {
        super(true, activity);

        mUid = uid;
        mOrderId = orderId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/pay";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("orderId", mOrderId));
        // pay is always "ucashier"; the caller cannot pass a different value through this class.
        paras.add(new BasicNameValuePair("pay", "ucashier"));

        return paras;
    }
}
