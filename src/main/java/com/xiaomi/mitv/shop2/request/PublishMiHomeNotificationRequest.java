/*
 * Sends a user id and an order id to "/smarthome/notify". Both come from the constructor and go
 * out as "uid" and "oid" pairs, with no request body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PublishMiHomeNotificationRequest extends MyDuokanBaseRequest
{
    /**
     * These fields are not final as in most of the sibling requests, but only the constructor
     * writes them. They therefore keep the values given at construction.
     */
    private String mUid;
    private String mOrderId;

    public PublishMiHomeNotificationRequest(String uid, String orderId, Activity activity)
    {
        super(true, activity);

        mUid = uid;
        mOrderId = orderId;
    }

    @Override
    protected byte[] getInput()
    {
        return null;
    }

    @Override
    protected String getPath()
    {
        return "/smarthome/notify";
    }

    @Override
    protected List<NameValuePair> getParameters()
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        parameters.add(new BasicNameValuePair("uid", mUid));
        parameters.add(new BasicNameValuePair("oid", mOrderId));

        return parameters;
    }
}
