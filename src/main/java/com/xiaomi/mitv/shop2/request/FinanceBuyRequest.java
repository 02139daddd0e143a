/*
 * Submits a financing product purchase for a user through the shared "/financing/method" endpoint.
 * METHOD names the operation, and the product code and amount are passed as strings.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinanceBuyRequest extends MyDuokanBaseRequest {

    private final static String METHOD = "purchase_fi";

    private String mUserId = null;
    private String mProduct = null;
    /**
     * The amount stays a String and is sent exactly as given, so the caller must format it.
     */
    private String mAmount = null;

    public FinanceBuyRequest(Activity activity, String userId, String productCode, String amount) {
        super(true, activity);
        mUserId = userId;
        mProduct = productCode;
        mAmount = amount;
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
        // Pairs go out in the order method, uid, productCode, amount. A null field still adds its
        // pair, with a null value.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("method", METHOD));
        paras.add(new BasicNameValuePair("uid", mUserId));
        paras.add(new BasicNameValuePair("productCode", mProduct));
        paras.add(new BasicNameValuePair("amount", mAmount));
        return paras;
    }

}
