/*
 * Queries a user's card information through "/financing/method", using METHOD to select the
 * operation and sending uid. The class is final, so it cannot be subclassed to change either
 * value.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public final class FinanceQueryCardRequest extends MyDuokanBaseRequest {

    private final static String METHOD = "query_card_info";

    private String mUserId = null;

    public FinanceQueryCardRequest(Activity activity, String userId) {
        super(true, activity);
        mUserId = userId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/financing/method";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // Same parameter shape as FinanceCapitalRequest. Only the METHOD value tells the two calls
        // apart.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("method", METHOD));
        paras.add(new BasicNameValuePair("uid", mUserId));
        return paras;
    }

}
