/*
 * Lists a signed-in user's crowd-funding orders from /crowdfunding/order/list, sending uid and
 * fixed paging values and no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingOrderListRequest extends MyDuokanBaseRequest {
    private String mUid;

    public CrowdFundingOrderListRequest(String uid, Activity activity) {
        super(true, activity);

        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", mUid));
        // Paging is fixed at index 0 and size 50 each time, so this class only ever requests that
        // first page.
        paras.add(new BasicNameValuePair("pageIndex", "0"));
        paras.add(new BasicNameValuePair("pageSize", "50"));

        return paras;
    }
}
