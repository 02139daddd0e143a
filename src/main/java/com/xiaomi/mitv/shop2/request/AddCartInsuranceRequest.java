/*
 * Cart request that adds an insurance item. The operator is add_insurance, and the parameters
 * extend the base cart list with the goods id, a fixed consumption of 1 and, when given, the
 * parent item id.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Add insurance
 *
 */
public class AddCartInsuranceRequest extends ShopCartBaseRequest {
    private final String gid;
    private final String parentItemId;

    public AddCartInsuranceRequest(String uid, String gid, String parentItemId, Activity activity) {
        super(uid, activity);
        this.gid = gid;
        this.parentItemId = parentItemId;
    }

    @Override
    protected String getOperator() {
        return "add_insurance";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> list = super.getParameters();
        list.add(new BasicNameValuePair("gid", gid));
        list.add(new BasicNameValuePair("consumption", "1"));
        // A null or empty parentItemId leaves that key out entirely.
        if (!TextUtils.isEmpty(parentItemId)) {
            list.add(new BasicNameValuePair("parentItemId", parentItemId));
        }
        return list;
    }
}
