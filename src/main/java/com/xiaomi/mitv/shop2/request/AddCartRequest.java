/*
 * Cart request that adds an ordinary product, switching to a promotion variant when an activity id
 * is present. getOperator and getParameters test actId the same way. So the add operator never
 * carries promotion fields, and addActivity always does.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Add cart normal product
 *
 */
public class AddCartRequest extends ShopCartBaseRequest {
    private final String gid;
    private final String actId;
    private final int status;

    public AddCartRequest(String uid, String gid, String actId, int status, Activity activity) {
        super(uid, activity);
        this.gid = gid;
        this.actId = actId;
        this.status = status;
    }

    @Override
    protected String getOperator() {
        // A null or empty actId counts as no promotion.
        if (TextUtils.isEmpty(actId)) {
            return "add";
        } else {
            return "addActivity";
        }
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> list = super.getParameters();
        list.add(new BasicNameValuePair("gid", gid));
        list.add(new BasicNameValuePair("consumption", "1"));
        if (!TextUtils.isEmpty(actId)) {
            list.add(new BasicNameValuePair("promotionId", actId));
            // The promotion type is fixed at 1 for every activity add, whatever the actId.
            list.add(new BasicNameValuePair("promotionType", "1"));
        }
        // status 2 marks a presale product
        if (status == 2) {
            list.add(new BasicNameValuePair("source", "presales"));
        }
        return list;
    }
}
