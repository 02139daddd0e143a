/*
 * Applies for a refund through "/refund/user/apply". It sends the order id, code and user id as
 * "oid", "code" and "uid" pairs, plus one extra pair when isCF is set, with no request body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RefundApplyRequest extends MyDuokanBaseRequest {
    private final String orderId;
    private final String code;
    private final String uid;
    private final boolean isCF;

    public RefundApplyRequest(String orderId, String code, String uid, boolean isCF, Activity activity)
    {
        super(true, activity);

        this.orderId = orderId;
        this.code = code;
        this.uid = uid;
        this.isCF = isCF;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/refund/user/apply";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("oid", orderId));
        parameters.add(new BasicNameValuePair("code", code));
        parameters.add(new BasicNameValuePair("uid", uid));
        // "order_source"="1" is added only when isCF is true, so false sends just the three pairs.
        // For example, isCF=true yields oid, code, uid, order_source in that order.
        if (isCF){
            parameters.add(new BasicNameValuePair("order_source", "1"));
        }
        return parameters;
    }
}
