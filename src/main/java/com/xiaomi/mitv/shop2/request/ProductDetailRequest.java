/*
 * Fetches one product's detail by id, passing the id and an optional version as query parameters
 * with no request body.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The full detail of one product (goods, options, introduction); a version, when given, asks for
 * that variant of the detail.
 */
public class ProductDetailRequest extends MyDuokanBaseRequest {
    private final String mPid;
    private final String mVersion;

    public ProductDetailRequest(String pid) {
        // The one-argument form passes a null version, so no version parameter is sent.
        this(pid, null);
    }

    public ProductDetailRequest(String pid, String version) {
        // Passes false and no Activity, unlike the account requests, which pass true and an
        // Activity; no uid is sent here.
        super(false, null);
        mPid = pid;
        mVersion = version;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/view";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("product", mPid));
        if (mVersion != null) {
            paras.add(new BasicNameValuePair("version", mVersion));
        }
        return paras;
    }
}
