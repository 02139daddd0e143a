/*
 * Builds the request that applies for a refund on an order, sending the order id and a code as
 * query parameters to the refund apply path with no request body. The base class constructor
 * receives false and a null activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AnonymousRefundApplyRequest extends MyDuokanBaseRequest {

    private final String orderId;
    private final String code;
    /**
     * Set only by the constructor; when true, an extra order_source parameter with the value 1 is
     * appended after oid and code.
     */
    private boolean isCF = false;

    public AnonymousRefundApplyRequest(String orderId, String code, boolean isCF) {
        super(false, null);
        this.orderId = orderId;
        this.code = code;
        this.isCF = isCF;

    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/refund/anonymous/apply";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("oid", orderId));
        params.add(new BasicNameValuePair("code", code));

        if(isCF){
            params.add(new BasicNameValuePair("order_source", "1"));
        }

        return params;
    }
}
