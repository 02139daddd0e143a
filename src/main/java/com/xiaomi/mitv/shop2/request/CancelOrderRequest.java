/*
 * Builds the order cancel request: true and the activity go to the base class, uid and order id
 * are query parameters, and there is no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CancelOrderRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String orderId;

    public CancelOrderRequest(String uid, String orderId, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.orderId = orderId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/cancel";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        // Here the order id is named orderId, while the favorate requests send it as id, so the
        // name depends on the endpoint.
        params.add(new BasicNameValuePair("orderId", orderId));
        return params;
    }
}
