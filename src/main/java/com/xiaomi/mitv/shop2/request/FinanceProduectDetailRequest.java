/*
 * Fetches details for one financing product by its code from "/financing/product/details". No user
 * id is sent, and it passes false and the activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FinanceProduectDetailRequest extends MyDuokanBaseRequest {

    private String mProduct = null;

    public FinanceProduectDetailRequest(Activity activity, String productCode) {
        super(false, activity);
        mProduct = productCode;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/financing/product/details";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        // The code is sent as "product", not "productCode" as in FinanceBuyRequest. A null code
        // still adds the pair.
        paras.add(new BasicNameValuePair("product", mProduct));
        return paras;
    }

}
