/*
 * Shared base for the pay-binding requests. Each one goes to /pay/bind with the same three
 * parameters, and subclasses only supply the operator string. The constructor fixes payId from
 * isReal, so an instance keeps one pay type for its whole life.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Base
 * 
 */

public abstract class AliPayBaseRequest extends MyDuokanBaseRequest {
    private static final int TYPE_PAY_REAL = 88;
    private static final int TYPE_PAY_VIRTUAL = 89;
    protected String mUid;
    /**
     * Starts at the real-goods value, but the constructor overwrites it on both branches.
     */
    private int mPayType = TYPE_PAY_REAL;

    /**
     * 
     * @param isReal true for real goods, false for virtual goods
     */
    public AliPayBaseRequest(String uid, boolean isReal, Activity activity) {
        super(true, activity);
        this.mUid = uid;
        if (isReal) {
            this.mPayType = TYPE_PAY_REAL;
        } else {
            this.mPayType = TYPE_PAY_VIRTUAL;
        }
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/pay/bind";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("operator", getOperator()));
        // Sent as text; isReal false gives payId 89.
        paras.add(new BasicNameValuePair("payId", String.valueOf(mPayType)));
        paras.add(new BasicNameValuePair("uid", mUid));
        return paras;
    }

    /**
     * Called each time the parameters are built; its string becomes the operator value.
     */
    protected abstract String getOperator();
}
