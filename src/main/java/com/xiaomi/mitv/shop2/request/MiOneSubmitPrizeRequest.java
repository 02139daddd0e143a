/*
 * Builds the "SubmitPrize" operation for the "/mione/order" endpoint. The constructor stores seven
 * caller-supplied strings, and getParameters turns them into form pairs each time it is asked.
 * getInput returns null, so no body is sent and all data travels as name-value pairs.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneSubmitPrizeRequest extends MyDuokanBaseRequest
{
	private final String uid;
	private final String periodId;
    private final String addressId; 
    private final String verifyCode;
    private final String productId;
    private final String serial;
    private final String bestTime;
	
	/**
	 * Values are stored as given, with no checks. A null or empty field is still added to the list
	 * under its name, since BasicNameValuePair accepts a null value.
	 */
	public MiOneSubmitPrizeRequest(String uid, String periodId, String addressId,String verifyCode, String productId, 
			String serial, String bestTime, Activity activity)
	{
		super(true, activity);

		this.uid = uid;
		this.periodId = periodId;
		this.addressId = addressId;
		this.verifyCode = verifyCode;
		this.productId = productId;
		this.serial = serial;
		this.bestTime = bestTime;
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
        // The "operator" pair comes first and picks the action on the shared "/mione/order" path.
        // The other mione requests differ mainly in this value and in the pairs that follow it.
        parameters.add(new BasicNameValuePair("operator", "SubmitPrize"));
        parameters.add(new BasicNameValuePair("uid", uid));
        parameters.add(new BasicNameValuePair("periodId", periodId));
        parameters.add(new BasicNameValuePair("addressId", addressId));
        parameters.add(new BasicNameValuePair("verifyCode", verifyCode));
        parameters.add(new BasicNameValuePair("productId", productId));
        parameters.add(new BasicNameValuePair("serial", serial));
        parameters.add(new BasicNameValuePair("bestTime", bestTime));
        return parameters;
    }
}
