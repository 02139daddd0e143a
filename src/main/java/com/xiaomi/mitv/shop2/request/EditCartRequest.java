/*
 * Builds a cart-edit call: the operator "edit" plus a goods id and a consumption count, added to
 * the shared cart parameters.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class EditCartRequest extends ShopCartBaseRequest {
    
    private final String itemId;
    private final int consumption;

    
    public EditCartRequest(String uid, String itemId, int consumption, Activity activity) {
        super(uid, activity);
        this.itemId = itemId;
        this.consumption = consumption;
    }

    @Override
    protected String getOperator() {
        return "edit";
    }
    
    @Override
    protected List<NameValuePair> getParameters() {
        // Appends to the list from ShopCartBaseRequest, so that list must accept additions. A
        // consumption of 3 is sent as "3".
        List<NameValuePair> list = super.getParameters();
        list.add(new BasicNameValuePair("gid", itemId));
        list.add(new BasicNameValuePair("consumption", String.valueOf(consumption)));
        return list;
    }

}
