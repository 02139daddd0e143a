/*
 * Fetches crowd-funding product details from /crowdfunding/product/detail, passing the id under
 * the key product. No uid or Activity is involved, the base gets false, and no body is sent.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingProductRequest extends MyDuokanBaseRequest {
    private final String mPid;

    public CrowdFundingProductRequest(String pid) {
        super(false, null);

        mPid = pid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/product/detail";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("product", mPid));

        return paras;
    }
}
