/*
 * Asks "/gift/count" for a user's gift count, sending only uid and no body. It passes true and the
 * activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GiftCountRequest extends MyDuokanBaseRequest {

    /**
     * Final and set once, so each instance serves one user.
     */
    private final String uid;

    public GiftCountRequest(String uid, Activity activity) {
        super(true, activity);
        this.uid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/gift/count";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // A new list is built on each call, so repeated calls do not accumulate pairs.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        return params;
    }

}
