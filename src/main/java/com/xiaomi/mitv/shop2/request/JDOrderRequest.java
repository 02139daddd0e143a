/*
 * Fetches one order by oid from /jd/order with no body. The fixed operator value "viewv2" goes
 * alongside oid, and that parameter alone separates this call from the tracking request, which
 * uses the same path.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDOrderRequest extends MyDuokanBaseRequest {
    private final String oid;

    public JDOrderRequest(String oid) {
        super(false, null);
        this.oid = oid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<>();
        parameters.add(new BasicNameValuePair("oid", oid));
        parameters.add(new BasicNameValuePair("operator", "viewv2"));

        return parameters;
    }
}
