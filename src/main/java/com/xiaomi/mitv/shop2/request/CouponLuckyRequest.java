/*
 * Builds a draw request under the coupon lucky path: operator is always draw and the event code is
 * always sent, while uid and pid are added only when not null. The base class gets true and the
 * activity, and there is no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CouponLuckyRequest extends MyDuokanBaseRequest {

    private final String pid;
    private final String uid;
    private final String eventCode;

    public CouponLuckyRequest(String pid, String uid, String eventCode, Activity activity) {
        super(true, activity);
        this.pid = pid;
        this.uid = uid;
        this.eventCode = eventCode;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/coupon/lucky";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "draw"));
        // Unlike uid and pid, the event code has no null check and is added as given.
        params.add(new BasicNameValuePair("eventCode", eventCode));
        if (uid != null) {
            params.add(new BasicNameValuePair("uid", uid));
        }

        if (pid != null) {
            params.add(new BasicNameValuePair("pid", pid));
        }

        return params;
    }

}
