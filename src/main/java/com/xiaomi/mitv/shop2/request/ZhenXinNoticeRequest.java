/*
 * Requests the carousel at "/favorate/carousel" with no parameters and no raw input, giving the
 * base class false and no activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class ZhenXinNoticeRequest extends MyDuokanBaseRequest {
    public ZhenXinNoticeRequest() {
        super(false,null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/favorate/carousel";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // An empty list rather than null is returned, so the request carries zero pairs.
        List<NameValuePair> para= new ArrayList<NameValuePair>();
        return para;
    }
}
