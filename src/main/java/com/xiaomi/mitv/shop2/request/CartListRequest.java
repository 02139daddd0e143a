/*
 * Asks the cart base request for the list operator, passing the user id and activity through.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

public class CartListRequest extends ShopCartBaseRequest {

    public CartListRequest(String uid, Activity activity) {
        super(uid, activity);
    }

    @Override
    protected String getOperator() {
        return "list";
    }
}
