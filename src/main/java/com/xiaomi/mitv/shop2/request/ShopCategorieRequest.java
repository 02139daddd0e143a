/*
 * Fetches "/category/homepage", sending the category passed to the constructor as the single
 * "category" parameter; no activity is given to the base class and no raw input is supplied.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShopCategorieRequest extends MyDuokanBaseRequest {


    private String mCategory;

    public ShopCategorieRequest(String category) {
        super(false,null);
        mCategory = category;
    }

    @Override
    protected String getPath() {
        return "/category/homepage";
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> p = new ArrayList<NameValuePair>();
        // Unlike SearchRequest, the value is added without a null check, so a null category still
        // produces a "category" pair.
        p.add(new BasicNameValuePair("category", mCategory));
        return p;
    }

}
