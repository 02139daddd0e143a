/*
 * Requests "/product/batchedView" for the id text given at construction, sent as one "ids" pair
 * with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ProductBatchedViewRequest extends MyDuokanBaseRequest
{
    private String mCommodity_id;

    public ProductBatchedViewRequest(String commodity_id, Activity activity)
    {
        super(true, activity);

        // Stored as one string. Nothing here splits, joins or checks it, so whatever text the
        // caller passes goes out unchanged as the "ids" value.
        mCommodity_id = commodity_id;
    }

    @Override
    protected byte[] getInput()
    {
    	
        return null;
    }

    @Override
    protected String getPath()
    {
        return "/product/batchedView";
    }

    @Override
    protected List<NameValuePair> getParameters()
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("ids",mCommodity_id));
        return parameters;
    }

}
