/*
 * Fetches the "WinList" result from "/mione/order" as a single fixed page. It adds an optional mid
 * pair when the caller supplies one and sends no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneWinnerListRequest extends MyDuokanBaseRequest 
{

	private final String uid;
    private final String mid;
    
    public MiOneWinnerListRequest(String uid, String mid, Activity activity)
    {
        super(true, activity);

        this.uid = uid;
        this.mid = mid;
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
        parameters.add(new BasicNameValuePair("operator", "WinList"));
        parameters.add(new BasicNameValuePair("uid", uid));
        // The request always asks for page 1 with a page size of 100. No setter exists for either,
        // so reaching other pages means changing these literals.
        parameters.add(new BasicNameValuePair("pageIndex", "1"));
        parameters.add(new BasicNameValuePair("pageSize", "100"));
        // TextUtils.isEmpty is true for both null and "", so mid is left out in either case. The
        // raw List cast lets the MyNameValuePair go into the generic list; the meaning of its
        // third argument is defined in that class.
        if (!TextUtils.isEmpty(mid)) {
            ((List) parameters).add(new MyNameValuePair("mid", mid, true));
        }
        return parameters;
    }
}
