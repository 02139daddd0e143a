/*
 * Asks /crowdfunding/coupon/fetch for coupons. It sends the user's uid when known, plus the fixed
 * values source "mijia" and configId "100", with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdfundingCouponFetch extends MyDuokanBaseRequest {
    private final String uid;
    public CrowdfundingCouponFetch(String uid, Activity activity) {
        super(true, activity);
        this.uid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/coupon/fetch";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        // A null uid is left out rather than sent, so the request still goes with only the two
        // fixed pairs.
        if (uid != null) {
            paras.add(new BasicNameValuePair("uid", uid));
        }
        paras.add(new BasicNameValuePair("source", "mijia"));
        paras.add(new BasicNameValuePair("configId", "100"));


        return paras;
    }
}
