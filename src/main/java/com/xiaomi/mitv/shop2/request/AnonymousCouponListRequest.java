/*
 * Requests /anonymous/couponlist with no parameters and no body; only the path distinguishes it.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Coupon list get request
 *
 */
public class AnonymousCouponListRequest extends MyDuokanBaseRequest {
    public AnonymousCouponListRequest() {
        super(false, null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/anonymous/couponlist";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // An empty list is returned on each call rather than null.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        return paras;
    }
}
