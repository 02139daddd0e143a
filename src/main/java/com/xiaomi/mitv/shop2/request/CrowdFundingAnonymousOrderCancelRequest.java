/*
 * Asks /crowdfunding/anonymous/order to cancel one anonymous crowd-funding order, with operator
 * "cancel" and the given orderId and no body. No Activity is passed and the base gets false. The
 * path is shared with the bankgo and view requests, so the operator value alone selects the
 * action.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingAnonymousOrderCancelRequest extends MyDuokanBaseRequest {
    private final String mOrderId;

    public CrowdFundingAnonymousOrderCancelRequest(String id) {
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

        paras.add(new BasicNameValuePair("operator", "cancel"));
        paras.add(new BasicNameValuePair("orderId", mOrderId));


        return paras;
    }
}
