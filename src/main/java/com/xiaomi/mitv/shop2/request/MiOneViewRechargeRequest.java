/*
 * Same shape as the order lookup, but with operator "ViewRecharge". A user id and an order id
 * captured at construction become the form pairs, and the request carries no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneViewRechargeRequest extends MyDuokanBaseRequest
{
	private final String uid;
	private final String orderId;
	
	public MiOneViewRechargeRequest(String uid, String orderId, Activity activity)
	{
		super(true,activity);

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
        // Only this operator value sets the request apart from the "ViewOrder" one. Both send uid
        // and orderId, in the same order.
        parameters.add(new BasicNameValuePair("operator", "ViewRecharge"));
        parameters.add(new BasicNameValuePair("uid", uid));
        parameters.add(new BasicNameValuePair("orderId", orderId));
        return parameters;
    }
}
