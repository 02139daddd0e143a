/*
 * Sends uid and orderId to /crowdfunding/order/cancel for a signed-in user's crowd-funding order,
 * with no body. The base is given true and the Activity. The anonymous cancel instead uses a
 * shared path with an operator value.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingOrderCancelRequest extends MyDuokanBaseRequest {
    private String mUid;
    private final String mOrderId;

    public CrowdFundingOrderCancelRequest(String uid, String orderId, Activity activity) {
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
        return "/crowdfunding/order/cancel";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("orderId", mOrderId));

        return paras;
    }
}
