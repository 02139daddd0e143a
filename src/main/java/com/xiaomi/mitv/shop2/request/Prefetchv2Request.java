/*
 * Describes a bare fetch of "/product/prefetchv2". It passes false and no Activity to the base
 * class, sends no body, and returns an empty but non-null parameter list.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class Prefetchv2Request extends MyDuokanBaseRequest {

    public Prefetchv2Request()
    {
        super(false, null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/prefetchv2";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        return paras;
    }

}
