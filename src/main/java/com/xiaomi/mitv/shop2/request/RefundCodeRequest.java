/*
 * Fetches "/refund/code" with no body and an empty parameter list, and is built without an
 * Activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class RefundCodeRequest extends MyDuokanBaseRequest
{
    public RefundCodeRequest()
    {
        super(false, null);
    }

    @Override
    protected byte[] getInput()
    {
        return null;
    }

    @Override
    protected String getPath()
    {
        return "/refund/code";
    }

    @Override
    protected List<NameValuePair> getParameters()
    {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        return parameters;
    }

    /**
     * This is the only request class here that overrides requireBitmap, and it answers true. Each
     * of the other request classes shown leaves that hook as inherited.
     */
    @Override
    protected boolean requireBitmap()
    {
        return true;
    }

}
