/*
 * Looks up one order at "/jd/anonymous/view_order" by order id alone, with no uid. The base class
 * gets false and a null activity, unlike ViewMiJDOrderRequest, which passes true with an activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ViewAnonymousMiJDOrderRequest extends MyDuokanBaseRequest {
    public ViewAnonymousMiJDOrderRequest(String orderId) {
        super(false,null);
        this.orderId = orderId;
    }

    private final String orderId;
    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/anonymous/view_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // The parameter name is the camel-case "orderId", whereas RefundVerifyRequest sends its
        // order id as "oid".
        p.add(new BasicNameValuePair("orderId",orderId));
        return p;
    }
}
