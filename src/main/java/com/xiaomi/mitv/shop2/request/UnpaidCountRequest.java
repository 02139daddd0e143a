/*
 * Asks "/order/count" for an order count for one user, sending only the uid given to the
 * constructor. The base class receives true and the caller's activity, and no raw input bytes are
 * supplied.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UnpaidCountRequest extends MyDuokanBaseRequest {
    private final String mUid;
    public UnpaidCountRequest(String uid,Activity activity) {
        super(true,activity);
        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/order/count";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para= new ArrayList<NameValuePair>();
        // The uid is the sole parameter and is added even if null, so the list always has one
        // entry.
        para.add(new BasicNameValuePair("uid",mUid));
        return para;
    }
}
