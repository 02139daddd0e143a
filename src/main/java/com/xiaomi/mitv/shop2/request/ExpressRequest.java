/*
 * Queries the express path for one delivery order of a user, sending uid and deliverOrderId as
 * parameters and no body bytes.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ExpressRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String deliverOrderId;

    public ExpressRequest(String uid, String deliverOrderId, Activity activity) {
        // Passes true and the activity to MyDuokanBaseRequest, as the other per-user requests here
        // do.
        super(true, activity);
        this.uid = uid;
        this.deliverOrderId = deliverOrderId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/express";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // A fresh list is built on each call. A null uid or order id still adds its pair, with a
        // null value.
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("uid", uid));
        para.add(new BasicNameValuePair("deliverOrderId", deliverOrderId));
        return para;
    }

}
