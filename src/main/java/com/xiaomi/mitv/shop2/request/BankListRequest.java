/*
 * Builds a request under the pay banklistv2 path. It passes true and the activity to the base
 * class and sends uid, order id and amount as query parameters with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BankListRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String orderId;
    /**
     * Kept as a string and sent exactly as given, so the caller decides its format; nothing here
     * parses or checks it.
     */
    private final String amount;

    public BankListRequest(String uid, String orderId, String amount, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.orderId = orderId;
        this.amount = amount;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/pay/banklistv2";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("orderId", orderId));
        params.add(new BasicNameValuePair("amount", amount));
        return params;
    }
}
