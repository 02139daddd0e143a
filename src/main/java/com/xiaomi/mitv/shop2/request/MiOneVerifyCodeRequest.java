/*
 * Asks "/mione/order" for the "VerifyCode" operation, identified only by the user id given at
 * construction; there is no request body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneVerifyCodeRequest extends MyDuokanBaseRequest
{
	private final String uid;
	
	public MiOneVerifyCodeRequest(String uid, Activity activity)
	{
		super(true, activity);
		
		this.uid = uid;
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
        // Only two pairs are built, operator first and uid second. A null uid is still added under
        // its name, since nothing here checks it.
        parameters.add(new BasicNameValuePair("operator", "VerifyCode"));
        parameters.add(new BasicNameValuePair("uid", uid));
        return parameters;
    }
}
