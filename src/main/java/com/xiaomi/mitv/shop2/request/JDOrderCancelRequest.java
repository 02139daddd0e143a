/*
 * Describes the signed-in cancel at /jd/cancel_order, which sends uid, miOrderId and jdOrderId as
 * parameters in that order and builds no body. The base request gets true and the caller's
 * Activity, where the anonymous cancel passes false and null.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDOrderCancelRequest extends MyDuokanBaseRequest {
    private final String mUid;
    private final String miOrderId;
    private final String jdOrderId;

    public JDOrderCancelRequest(String mUid, String miOrderId, String jdOrderId, Activity activity) {
        super(true, activity);
        this.mUid = mUid;
        this.miOrderId = miOrderId;
        this.jdOrderId = jdOrderId;

    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/cancel_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<>();
        // All three values are added even when null or empty, because no check is made here.
        parameters.add(new BasicNameValuePair("uid", mUid));
        parameters.add(new BasicNameValuePair("miOrderId", miOrderId));
        parameters.add(new BasicNameValuePair("jdOrderId", jdOrderId));
        return parameters;
    }
}
