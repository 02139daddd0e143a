/*
 * Fetches one help FAQ entry by id from "/help/faq", with no user or activity attached.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FAQRequest extends MyDuokanBaseRequest {
    private String id;

    public FAQRequest(String id) {
        // Unlike the per-user requests, it passes false and a null activity to the base.
        super(false, null);
        this.id = id;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/help/faq";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("id", id));
        return params;
    }

    /**
     * Returns true, as HDGetRequest and HDInfoRequest also do.
     */
    protected boolean isHttp() {
        return true;
    }
}
