/*
 * Requests "ProductDetail" from "/mione/product" for one product, sending the needCheckRegisted
 * flag as an int and adding periodId only when one is given.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneProductDetailRequest extends MyDuokanBaseRequest {

    private String pid;
    private String periodId;
    /**
     * Sent as a decimal string, for example 1 becomes "1".
     */
    private int needCheckRegisted;

    public MiOneProductDetailRequest(String pid, String periodId, int needCheckRegisted)
    {
        super(false, null);
        this.pid = pid;
        this.periodId = periodId;
        this.needCheckRegisted = needCheckRegisted;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/product";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "ProductDetail"));
        params.add(new BasicNameValuePair("productId", pid));
        params.add(new BasicNameValuePair("needCheckRegisted", String.valueOf(needCheckRegisted)));
        // A null or empty periodId leaves the parameter out, so the request then names only the
        // product.
        if(!TextUtils.isEmpty(periodId))
        {
            params.add(new BasicNameValuePair("periodId", periodId));
        }
        return params;
    }
}
