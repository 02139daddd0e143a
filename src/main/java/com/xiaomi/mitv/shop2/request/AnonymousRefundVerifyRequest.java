/*
 * Builds the refund verify request: order id, SMS value, reason and description travel as query
 * parameters with no request body, and the base class is constructed with false and no activity.
 * It carries the same optional order_source flag as the refund apply request.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AnonymousRefundVerifyRequest extends MyDuokanBaseRequest {

    private final String orderId;
    private final String sms;
    private final String reason;
    private final String desc;
    private boolean isCF = false;

    public AnonymousRefundVerifyRequest(String orderId, String sms, String reason, String desc, boolean isCF) {
        super(false, null);
        this.orderId = orderId;
        this.sms = sms;
        this.reason = reason;
        this.desc = desc;
        this.isCF = isCF;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/refund/anonymous/verify";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // Parameters go in a fixed order (sms, then oid, reason and desc), and each value is
        // passed through as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("sms", sms));
        params.add(new BasicNameValuePair("oid", orderId));
        params.add(new BasicNameValuePair("reason", reason));
        params.add(new BasicNameValuePair("desc", desc));
        if(isCF){
            params.add(new BasicNameValuePair("order_source", "1"));
        }

        return params;
    }

}
