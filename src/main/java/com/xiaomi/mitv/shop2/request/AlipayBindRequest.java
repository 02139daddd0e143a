/*
 * Pay-binding request whose operator is sign; path, payId and uid come from AliPayBaseRequest.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

/**
 * bind alipay
 * 
 */

public class AlipayBindRequest extends AliPayBaseRequest {
    public AlipayBindRequest(String uid, boolean isReal, Activity activity) {
        super(uid, isReal, activity);
    }

    @Override
    protected String getOperator() {
        return "sign";
    }
}
