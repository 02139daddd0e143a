/*
 * Builds the product category request, sending a single parent parameter with no body; the base
 * class gets false and no activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BatchRequest extends MyDuokanBaseRequest {
    private int mParent;

    /**
     * The no-argument form uses parent 0, so the parameter becomes parent=0.
     */
    public BatchRequest() {
        this(0);
    }

    public BatchRequest(int parent) {
        super(false, null);
        mParent = parent;
    }

    @Override
    protected String getPath() {
        return "/product/category";
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> list = new ArrayList<NameValuePair>();

        // String.valueOf gives the decimal form; for example, a parent of 12 is sent as "12".
        list.add(new BasicNameValuePair("parent", String.valueOf(mParent)));
        return list;
    }
}
