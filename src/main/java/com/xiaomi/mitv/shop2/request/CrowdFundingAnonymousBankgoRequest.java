/*
 * Sends one anonymous crowd-funding order id to /crowdfunding/anonymous/order with operator
 * "bankgo" and no body. The base gets false and no Activity. The cancel and view requests use the
 * same path and differ only in the operator value.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingAnonymousBankgoRequest extends MyDuokanBaseRequest {
    private final String mOrderId;

    public CrowdFundingAnonymousBankgoRequest(String id) {
        super(false, null);

        mOrderId = id;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/anonymous/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("operator", "bankgo"));
        paras.add(new BasicNameValuePair("orderId", mOrderId));


        return paras;
    }
}
