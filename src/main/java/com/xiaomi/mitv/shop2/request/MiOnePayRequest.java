/*
 * Sends the "PayOrder" operator to "/mione/order" for one order and user, adding payType only when
 * the caller gives one.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOnePayRequest extends MyDuokanBaseRequest {


    private final String uid;
    private final String orderId;
    private final String payType;

    public MiOnePayRequest(String uid, String orderId, String payType, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.orderId = orderId;
        this.payType = payType;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "PayOrder"));
        params.add(new BasicNameValuePair("orderId", orderId));
        params.add(new BasicNameValuePair("uid", uid));
        // TextUtils.isEmpty is true for both null and "", so in either case the payType parameter
        // is left out entirely rather than sent empty.
        if(!TextUtils.isEmpty(payType))
        {
            params.add(new BasicNameValuePair("payType", payType));
        }

        return params;
    }
}
