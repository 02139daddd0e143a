/*
 * Describes the cancel call to /jd/anonymous/cancel_order, which sends miOrderId then jdOrderId as
 * name/value parameters and builds no body. Unlike the signed-in cancel, it has no uid and passes
 * false and null to the base constructor.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDOrderAnonymousCancelRequest extends MyDuokanBaseRequest {
    private final String miOrderId;
    private final String jdOrderId;

    public JDOrderAnonymousCancelRequest(String miOrderId, String jdOrderId) {
        super(false, null);
        this.miOrderId = miOrderId;
        this.jdOrderId = jdOrderId;
    }

    @Override
    protected byte[] getInput() {
        // Returning null means this class builds no body bytes.
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/anonymous/cancel_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("miOrderId", miOrderId));
        parameters.add(new BasicNameValuePair("jdOrderId", jdOrderId));
        return parameters;
    }
}
