/*
 * Pay-binding request that sends operator unbind with the payId and uid built by
 * AliPayBaseRequest.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

/**
 * Unbind
 */
public class AlipayUnbindRequest extends AliPayBaseRequest {
    public AlipayUnbindRequest(String uid, boolean isReal, Activity activity) {
        super(uid, isReal, activity);
    }

    @Override
    protected String getOperator() {
        return "unbind";
    }
}
