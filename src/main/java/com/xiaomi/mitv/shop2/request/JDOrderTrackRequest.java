/*
 * Sends only the oid to /jd/order, with no body. It shares its path and id with the order-view
 * request, so leaving out the operator parameter is what tells the two apart when sent.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 获取物流相关信息
 */
public class JDOrderTrackRequest extends MyDuokanBaseRequest {
    private final String oid;

    public JDOrderTrackRequest(String oid) {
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
        return parameters;
    }
}
