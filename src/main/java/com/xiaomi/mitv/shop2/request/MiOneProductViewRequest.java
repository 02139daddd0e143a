/*
 * Sends the "ProductView" operator to "/mione/product" for a single product id, with no body; the
 * id is the only parameter besides the operator.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneProductViewRequest extends MyDuokanBaseRequest {

    private String pid;

    public MiOneProductViewRequest(String pid)
    {
        super(false, null);
        this.pid = pid;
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
        params.add(new BasicNameValuePair("operator", "ProductView"));
        params.add(new BasicNameValuePair("productId", pid));
        return params;
    }
}
