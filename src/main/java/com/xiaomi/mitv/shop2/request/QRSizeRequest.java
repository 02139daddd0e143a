/*
 * Reads "/setting" with no parameters and no body. Because the base class gets false and a null
 * Activity, the request can be created without an Activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class QRSizeRequest extends MyDuokanBaseRequest {
    public QRSizeRequest() {
        super(false, null);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/setting";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        return paras;
    }
}
