/*
 * Sends an order id and an operator string, passed through unchanged, to /anonymous/order as
 * parameters, with no body.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Anonymous order list get
 *
 */
public class AnonymousOrderRequest extends MyDuokanBaseRequest {
    private final String orderId;
    private final String operator;

    public AnonymousOrderRequest(String orderId, String operator) {
        super(false, null);
        this.orderId = orderId;
        this.operator = operator;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/anonymous/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        // Both values are sent even when null or empty, since neither is checked.
        paras.add(new BasicNameValuePair("orderId", orderId));
        paras.add(new BasicNameValuePair("operator", operator));
        return paras;
    }
}
