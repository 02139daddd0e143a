/*
 * Builds the request that deletes one entry under the favorate path. It passes true and the
 * activity to the base class and sends the user id and order id as query parameters with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AutoMiaoShaDeleteRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String orderId;

    public AutoMiaoShaDeleteRequest(String uid, String orderId, Activity activity) {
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
        return "/favorate/del";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        // The order id goes out under the name id, not orderId as in the cancel request.
        params.add(new BasicNameValuePair("id", orderId));
        return params;
    }
}
