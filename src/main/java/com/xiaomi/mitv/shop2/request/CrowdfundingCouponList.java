/*
 * Lists crowd-funding coupons from /crowdfunding/coupon/list, optionally narrowed by type and
 * user, as parameters with no body. The constructor takes type first and uid second, the reverse
 * of the field order.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CrowdfundingCouponList extends MyDuokanBaseRequest {
    private final String uid;
    private final String type;
    public CrowdfundingCouponList(String type, String uid, Activity activity) {
        super(true, activity);
        this.type = type;
        this.uid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/coupon/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();

        // uid and type are each added only when non-null, so if both are null the parameter list
        // is empty.
        if (uid != null) {
            paras.add(new BasicNameValuePair("uid", uid));
        }
        if (type != null) {
            paras.add(new BasicNameValuePair("type", type));
        }

        return paras;
    }
}
