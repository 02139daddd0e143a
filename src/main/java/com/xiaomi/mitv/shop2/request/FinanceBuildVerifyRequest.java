/*
 * Asks the financing method endpoint to build a verification request for one user. Several
 * financing requests share "/financing/method", so the "method" parameter is what picks the
 * operation.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinanceBuildVerifyRequest extends MyDuokanBaseRequest {

    private String mUserId = null;

    /**
     * Takes the activity first and the user id second, the reverse of the cart and gift requests.
     */
    public FinanceBuildVerifyRequest(Activity activity, String userId) {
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
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        // The operation name is written inline here, while the sibling requests keep it in a
        // METHOD constant.
        paras.add(new BasicNameValuePair("method", "build_verification_request"));
        paras.add(new BasicNameValuePair("uid", mUserId));
        return paras;
    }

}
