/*
 * Fetches one page of the "HomeIndex" listing from "/mione/product" using the caller's page index,
 * a fixed page size of 10 and a sortId of 1. An optional lastId is added when one is given.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneHomeRequest extends MyDuokanBaseRequest {

    private int mPageIndex;
    /**
     * May be null; getParameters leaves out lastId only in that case, so an empty string is still
     * sent.
     */
    private String mLastId;

    public MiOneHomeRequest(int pageIndex, String lastId) {
        super(false, null);
        mPageIndex = pageIndex;
        mLastId = lastId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/product";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("operator", "HomeIndex"));
        para.add(new BasicNameValuePair("pageIndex", String.valueOf(mPageIndex)));
        // String.valueOf on a String literal returns the same text, so the values sent are "10"
        // and "1".
        para.add(new BasicNameValuePair("pageSize", String.valueOf("10")));
        para.add(new BasicNameValuePair("sortId", String.valueOf("1")));
        if(mLastId != null)
        {
            para.add(new BasicNameValuePair("lastId", mLastId));
        }
        return para;
    }
}
