/*
 * Polls "/qr/addr/query" with a single "token" pair taken from the constructor; no body is sent.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class QueryAddAddressResultRequest extends MyDuokanBaseRequest {
    /**
     * The field is final, so querying with another token means building a new request object.
     */
    private final String mToken;

    public QueryAddAddressResultRequest(String token)
    {
        super(false, null);
        mToken = token;
    }

    @Override
    protected String getPath() {
        return "/qr/addr/query";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("token", mToken));
        return paras;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

}
