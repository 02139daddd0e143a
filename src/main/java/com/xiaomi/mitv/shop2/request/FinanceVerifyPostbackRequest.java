/*
 * Sends a user's postback data to "/financing/method" under the operation "verify_payment_pwd",
 * with no body bytes.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinanceVerifyPostbackRequest extends MyDuokanBaseRequest {
    
    /**
     * This class passes the string through unchanged.
     */
    private String mPostbackData = null;
    private String mUserId = null;

    public FinanceVerifyPostbackRequest(Activity activity, String userId, String data) {
        super(true, activity);
        this.mUserId = userId;
        this.mPostbackData = data;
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
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("method", "verify_payment_pwd"));
        paras.add(new BasicNameValuePair("uid", mUserId));
        // Unlike the other pairs, this one is built as a MyNameValuePair with an extra true
        // argument. Keep that type if you change this line.
        paras.add(new MyNameValuePair("responseData", mPostbackData, true));
        return paras;
    }

}
