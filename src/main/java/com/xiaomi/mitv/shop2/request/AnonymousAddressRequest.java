/*
 * Requests /anonymous/address, sending only the type given to the constructor as a parameter and
 * no body.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Anonymous address get
 *
 */
public class AnonymousAddressRequest extends MyDuokanBaseRequest {

    /**
     * Sent as-is; a null type still adds the type key, with a null value.
     */
    private final String mType;

    public AnonymousAddressRequest(String type) {
        super(false, null);
        mType = type;
    }

    @Override
    protected byte[] getInput() {
        // Nothing is posted; the type parameter is the whole request.
        return null;
    }

    @Override
    protected String getPath() {
        return "/anonymous/address";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("type", mType));

        return paras;
    }
}
