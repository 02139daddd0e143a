/*
 * A cart call with operator "flush" and only the cart parameters that ShopCartBaseRequest
 * supplies.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

public class FlushCartRequest extends ShopCartBaseRequest {

    public FlushCartRequest(String uid, Activity activity) {
        super(uid, activity);
    }

    @Override
    protected String getOperator() {
        return "flush";
    }

}
