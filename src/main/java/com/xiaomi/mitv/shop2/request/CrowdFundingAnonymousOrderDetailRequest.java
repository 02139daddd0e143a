/*
 * Fetches the details of one anonymous crowd-funding order by sending operator "view" and the
 * orderId to /crowdfunding/anonymous/order, with no body. The base gets false and no Activity.
 * Only the operator value sets it apart from the anonymous cancel and bankgo requests on the same
 * path.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingAnonymousOrderDetailRequest extends MyDuokanBaseRequest {
    private final String mOrderId;

    public CrowdFundingAnonymousOrderDetailRequest(String id) {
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

        paras.add(new BasicNameValuePair("operator", "view"));
        paras.add(new BasicNameValuePair("orderId", mOrderId));


        return paras;
    }
}
