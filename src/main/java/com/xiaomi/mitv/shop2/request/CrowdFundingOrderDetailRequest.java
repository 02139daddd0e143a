/*
 * Fetches one signed-in user's crowd-funding order from /crowdfunding/order/view by sending uid
 * and orderId, with no body. The base gets true and the Activity. The anonymous variant uses a
 * shared path with operator "view" instead.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingOrderDetailRequest extends MyDuokanBaseRequest {
    private String mUid;
    private final String mOrderId;

    public CrowdFundingOrderDetailRequest(String uid, String orderId, Activity activity) {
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
        return "/crowdfunding/order/view";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("orderId", mOrderId));

        return paras;
    }
}
