/*
 * Queries "/product/recommend" for a user id and a product id. Both are fixed at construction and
 * sent as form pairs, with no body.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductRecommendRequest extends MyDuokanBaseRequest {
    private final String mUid;
    private final String mPid;

    public ProductRecommendRequest(String uid, String pid)
    {
        super(false, null);
        mUid = uid;
        mPid = pid;
    }

    @Override
    protected String getPath() {
        return "/product/recommend";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", mUid));
        // The stored pid goes out under the key "gid", not "pid". Renaming the field must not
        // change this key.
        paras.add(new BasicNameValuePair("gid", mPid));
        return paras;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

}
