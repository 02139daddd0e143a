/*
 * Queries /jd/refund/available for one order line named by its orderId and sku parameters, with no
 * body. The base request gets false and the caller's Activity. It has the same shape as the
 * customer-expect and ware-return requests and differs only in path.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDRefundAvailable extends MyDuokanBaseRequest {
    private final String mOrderId;
    private final String mSku;

    public JDRefundAvailable(String orderId, String sku, Activity activity) {
        super(false, activity);
        mOrderId = orderId;
        mSku = sku;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/refund/available";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("orderId", mOrderId));
        para.add(new BasicNameValuePair("sku", mSku));
        return para;
    }
}
