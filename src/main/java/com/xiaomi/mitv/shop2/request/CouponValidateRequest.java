/*
 * Asks /coupon/validate to check one coupon code for a user. It sends uid, coupon_type and
 * coupon_code as parameters and no request body. The base is given true and the calling Activity,
 * as the other uid-based requests here are.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CouponValidateRequest extends MyDuokanBaseRequest {
    private final String couponType;
    private final String uid;
    private final String couponCode;
    public CouponValidateRequest(String uid, String couponType, String couponCode, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.couponType = couponType;
        this.couponCode = couponCode;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/coupon/validate";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        // Each value is added as given, with no null check, so all three pairs are put in the list
        // every time.
        paras.add(new BasicNameValuePair("uid", uid));
        paras.add(new BasicNameValuePair("coupon_type", couponType));
        paras.add(new BasicNameValuePair("coupon_code", couponCode));

        return paras;
    }
}
