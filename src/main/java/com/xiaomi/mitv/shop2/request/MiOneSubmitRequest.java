/*
 * Requests the "SubmitOrder" operation on "/mione/order" with a user id, a period id and a coin
 * count. The fields are fixed at construction, and each call to getParameters builds a fresh list
 * from them, with no request body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneSubmitRequest extends MyDuokanBaseRequest
{
	private final String uid;
	private final String periodId;
    private final int miCoinNumber;
    
    public MiOneSubmitRequest(String uid, String periodId, int miCoinNumber, Activity activity)
    {
        super(true, activity);

        this.uid = uid;
        this.periodId = periodId;
        this.miCoinNumber = miCoinNumber;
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
        parameters.add(new BasicNameValuePair("operator", "SubmitOrder"));
        parameters.add(new BasicNameValuePair("uid", uid));
        parameters.add(new BasicNameValuePair("periodId", periodId));
        // The int is turned into its decimal text, so 5 is sent as "5". Zero or negative counts
        // pass through unchanged, because nothing here checks the range.
        parameters.add(new BasicNameValuePair("miCoinNumber", String.valueOf(miCoinNumber)));
        return parameters;
    }
}
