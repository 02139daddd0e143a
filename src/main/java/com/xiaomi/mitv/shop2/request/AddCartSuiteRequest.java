/*
 * Cart request that adds a suite. It uses operator add_suite and appends the goods id, a fixed
 * consumption of 1 and the item id to the base cart parameters.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Add suite
 *
 */
public class AddCartSuiteRequest extends ShopCartBaseRequest {
    private final String gid;
    private final String itemId;

    public AddCartSuiteRequest(String uid, String gid, String itemId, Activity activity) {
        super(uid, activity);
        this.gid = gid;
        this.itemId = itemId;
    }

    @Override
    protected String getOperator() {
        return "add_suite";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> list = super.getParameters();
        list.add(new BasicNameValuePair("gid", gid));
        list.add(new BasicNameValuePair("consumption", "1"));
        // The item id is sent only when non-empty; a null or empty itemId sends just gid and
        // consumption on top of the base list.
        if (!TextUtils.isEmpty(itemId)) {
            list.add(new BasicNameValuePair("itemId", itemId));
        }
        return list;
    }
}
