/*
 * Fetches one order from "/order/view_order" using a uid and an order id, built the same way as
 * ViewMiJDOrderRequest apart from the path. The base class receives true and the caller's
 * activity, and there is no raw input.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ViewOrderRequest extends MyDuokanBaseRequest {
    public ViewOrderRequest(String uid, String orderId, Activity activity) {
        super(true,activity);
        this.uid = uid;
        this.orderId = orderId;
    }

    private final String uid;
    private final String orderId;
    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/view_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // Both values are added unconditionally, in uid then orderId order, so the request always
        // carries exactly these two pairs.
        p.add(new BasicNameValuePair("uid",uid));
        p.add(new BasicNameValuePair("orderId",orderId));
        return p;
    }
}
