/*
 * Asks "/mione/product" for the "HomeNotice" operation, with no body and no constructor arguments.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneHomeNoticeRequest extends MyDuokanBaseRequest {

    public MiOneHomeNoticeRequest()
    {
        super(false, null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/product";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        // Several requests here share the "/mione/product" path, and this operator value is the
        // only thing that sets this one apart.
        para.add(new BasicNameValuePair("operator", "HomeNotice"));
        return para;
    }
}
