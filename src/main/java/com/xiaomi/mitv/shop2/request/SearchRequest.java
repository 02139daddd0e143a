/*
 * Sends a product search to "/product/search", carrying the key given to the constructor as the
 * "product" parameter; the base class gets false and no activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SearchRequest extends MyDuokanBaseRequest {
    private String mKey;
    public SearchRequest(String key) {
        super(false,null);
        mKey = key;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/search";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // A null key yields an empty parameter list instead of a pair with no value, so the
        // request then carries no product parameter at all.
        if(mKey!=null) {
            p.add(new BasicNameValuePair("product", mKey));
        }
        return p;
    }
}
