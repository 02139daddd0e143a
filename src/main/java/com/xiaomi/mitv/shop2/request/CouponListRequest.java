/*
 * Lists coupons for a user, optionally filtered by type. The user id is always a query parameter,
 * the type only when set, and there is no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CouponListRequest extends MyDuokanBaseRequest {

    private final String uid;
    private String type;

    /**
     * Chains to the two-argument constructor first, which calls the base class and sets uid, then
     * stores the type. Type comes before uid in this signature, and both are strings, so a swap
     * would not be caught by the compiler.
     */
    public CouponListRequest(String type, String uid, Activity activity) {
        this(uid, activity);
        this.type = type;
    }

    public CouponListRequest(String uid, Activity activity) {
        super(true, activity);
        this.uid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/coupon/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));

        if (this.type != null) {
            params.add(new BasicNameValuePair("type", type));
        }

        return params;
    }

}
