/*
 * Requests /product/prefetch with no parameters and no body, so every instance sends an identical
 * request.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * 小米电视购
 * 
 */
public class AllProductRequest extends MyDuokanBaseRequest {
    public AllProductRequest() {
        super(false, null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/prefetch";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // A new empty list, not null, is returned on each call.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        return paras;
    }

}
