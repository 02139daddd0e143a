/*
 * Asks /crowdfunding/order/checkout to check out a crowd-funding order for one user and goods id.
 * It sends uid, gid, the integer consumption and an optional coupon code as parameters and no
 * body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdFundingCheckoutRequest extends MyDuokanBaseRequest {
    private final String uid;
    private final String gid;
    private final int consumption;
    private final String couponCode;


    public CrowdFundingCheckoutRequest(String uid, String gid, int consumption, String couponCode, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.gid = gid;
        this.consumption = consumption;
        this.couponCode = couponCode;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/checkout";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        paras.add(new BasicNameValuePair("uid", uid));
        paras.add(new BasicNameValuePair("gid", gid));
        // consumption is sent as decimal text; for example, 2 becomes "2".
        paras.add(new BasicNameValuePair("consumption", String.valueOf(consumption)));
        // coupon_code is added only when a code is given, so a null code leaves the key out.
        if (couponCode != null) {
            paras.add(new BasicNameValuePair("coupon_code", couponCode));
        }

        return paras;
    }
}
