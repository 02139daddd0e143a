/*
 * Requests the "/order/listv2" path for one user's orders, with no body. It always asks for page
 * index 0 with page size 5, so it only ever fetches the first five entries.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ListOrderRequest extends MyDuokanBaseRequest {

    private String mUid;

    public ListOrderRequest(String uid, Activity activity){
        super(true, activity);
        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/listv2";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("uid",mUid));
        // Page size and index are fixed, so later pages can't be requested through this class.
        para.add(new BasicNameValuePair("pageSize","5"));
        para.add(new BasicNameValuePair("pageIndex","0"));
        return para;
    }
}
