/*
 * Removes one item from the cart by returning the operator "delete" to ShopCartBaseRequest. It
 * also adds the item id under the key gid to the parameters the base supplies.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DeleteCartRequest extends ShopCartBaseRequest {
    private final String itemId;

    public DeleteCartRequest(String uidIn, String itemIdIn, Activity activity) {
        super(uidIn, activity);
        itemId = itemIdIn;
    }

    @Override
    protected String getOperator() {
        return "delete";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // The list from the base is extended in place, so it must be mutable; gid is appended
        // after the base's entries.
        List<NameValuePair> list = super.getParameters();
        list.add(new BasicNameValuePair("gid", itemId));
        return list;
    }
}
