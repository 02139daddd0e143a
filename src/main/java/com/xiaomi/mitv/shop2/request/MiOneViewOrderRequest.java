/*
 * Wraps the "ViewOrder" operation on "/mione/order". The constructor stores a user id and an order
 * id, getParameters sends both after the operator pair, and getInput supplies no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneViewOrderRequest extends MyDuokanBaseRequest
{
	private final String uid;
    private final String orderId;
    
    public MiOneViewOrderRequest(String uid, String orderId, Activity activity)
    {
        super(true, activity);

        this.uid = uid;
        this.orderId = orderId;
    }
    
    @Override
    protected byte[] getInput()
    {
        return null;
    }

    @Override
    protected String getPath()
    {
        return "/mione/order";
    }

    @Override
    protected List<NameValuePair> getParameters()
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new BasicNameValuePair("operator", "ViewOrder"));
        parameters.add(new BasicNameValuePair("uid", uid));
        // orderId goes out exactly as given. Its format and whether it exists are not checked
        // here, so a wrong or empty id is only rejected, if at all, by the reply.
        parameters.add(new BasicNameValuePair("orderId", orderId));
        return parameters;
    }
}
