/*
 * Fetches address entries of one type under a parent from "/address/type". It needs no user or
 * activity, and passes false and null to the base.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetAddressRequest extends MyDuokanBaseRequest {

    /**
     * Both fields are fixed at construction.
     */
    private final String type;
    private final String parent;

    public GetAddressRequest(String type, String parent) {
        super(false, null);
        this.type = type;
        this.parent = parent;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/address/type";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // Both pairs are added even when their values are null, unlike the optional location
        // fields in HDGetRequest.
        ArrayList<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("type", type));
        paras.add(new BasicNameValuePair("parent", parent));
        return paras;
    }

}
