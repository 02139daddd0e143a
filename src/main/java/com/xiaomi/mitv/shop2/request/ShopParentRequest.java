/*
 * Requests "/product/category" with the constructor's parent string as the only "parent"
 * parameter; the base class receives false and a null activity, and there is no raw input.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShopParentRequest extends MyDuokanBaseRequest {
    private String mParent;
    public ShopParentRequest(String parent) {
        super(false,null);
        mParent = parent;
    }

    @Override
    protected String getPath() {
        return "/product/category";
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // The pair is added even when mParent is null, so the list always has exactly one entry.
        p.add(new BasicNameValuePair("parent",mParent));
        return p;
    }


}
