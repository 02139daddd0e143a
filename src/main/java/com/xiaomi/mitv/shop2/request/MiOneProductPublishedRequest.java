/*
 * Requests "ProductPublished" from "/mione/product" for one product, with page index and size
 * taken from the caller.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneProductPublishedRequest extends MyDuokanBaseRequest {

    private final String productId;
    private final String pageIndex;
    private final String pageSize;

    public MiOneProductPublishedRequest(String productId,final int pageIndex,final int pageSize)
    {
        super(false, null);
        this.productId = productId;
        // The ints are turned into strings once, here in the constructor, so getParameters only
        // reuses them; for example pageIndex 2 is stored as "2".
        this.pageIndex = String.valueOf(pageIndex);
        this.pageSize = String.valueOf(pageSize);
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
        params.add(new BasicNameValuePair("operator", "ProductPublished"));
        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("pageIndex", pageIndex));
        params.add(new BasicNameValuePair("pageSize", pageSize));

        return params;
    }
}
