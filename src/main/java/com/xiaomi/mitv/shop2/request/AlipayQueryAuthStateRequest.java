/*
 * Pay-binding request that sends operator query_auth_state through the shared /pay/bind path and
 * parameters.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

/**
 * Query alipay state
 * 
 */
public class AlipayQueryAuthStateRequest extends AliPayBaseRequest {
    public AlipayQueryAuthStateRequest(String uid, boolean isReal, Activity activity) {
        super(uid, isReal, activity);
    }

    @Override
    protected String getOperator() {
        return "query_auth_state";
    }
}
