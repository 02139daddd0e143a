/*
 * Asks /crowdfunding/order/express about delivery of one crowd-funding order. It sends the user's
 * uid and the order id as parameters and no body, and the base gets true and the Activity.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingDeliverRequest extends MyDuokanBaseRequest {
    private String mUid;
    private final String mDeliverOrderId;

    public CrowdFundingDeliverRequest(String uid, String orderId, Activity activity) {
        super(true, activity);

        mUid = uid;
        mDeliverOrderId = orderId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/express";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        // The order id goes under deliverOrderId, not orderId as in the cancel, view and pay
        // requests.
        paras.add(new BasicNameValuePair("deliverOrderId", mDeliverOrderId));

        return paras;
    }
}
