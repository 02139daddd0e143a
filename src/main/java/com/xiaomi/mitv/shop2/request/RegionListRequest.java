/*
 * Requests "/regions/list" with no parameters and no raw input; the base class gets false and a
 * null activity, so no caller activity is involved.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class RegionListRequest extends MyDuokanBaseRequest {
    public RegionListRequest() {
        super(false,null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/regions/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // A fresh empty list is returned rather than null, so callers always get zero pairs.
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        return p;
    }
}
