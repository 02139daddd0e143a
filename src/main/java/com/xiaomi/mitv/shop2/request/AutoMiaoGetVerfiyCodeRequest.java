/*
 * Builds a request for a verification code tied to a phone number. It passes true and the caller's
 * activity to the base class and sends uid, pid, tel and apply as query parameters with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AutoMiaoGetVerfiyCodeRequest extends MyDuokanBaseRequest {

    private String mUid;
    private final String mPid;
    private final String mTel;
    /**
     * Any int is accepted unchecked and sent as its decimal string; for example, 1 becomes "1".
     */
    private final int apply;

    public AutoMiaoGetVerfiyCodeRequest(String uid, String pid, String tel, int apply,
            Activity activity) {
        super(true, activity);

        mUid = uid;
        mPid = pid;
        mTel = tel;
        this.apply = apply;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/favorate/verify";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("uid", mUid));
        para.add(new BasicNameValuePair("pid", mPid));
        para.add(new BasicNameValuePair("tel", mTel));
        para.add(new BasicNameValuePair("apply", String.valueOf(apply)));
        return para;
    }
}
