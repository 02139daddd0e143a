/*
 * Sends a device id to "/rec/eid" as the single "did" pair. The request has no body, and the base
 * class gets false with no Activity.
 */
package com.xiaomi.mitv.shop2.request;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RecIdRequest  extends MyDuokanBaseRequest {
    private final String deviceId;

    public RecIdRequest(String deviceId)
    {
        super(false, null);

        this.deviceId = deviceId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/rec/eid";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();

        // A null id is still added under "did", since nothing here checks it.
        parameters.add(new BasicNameValuePair("did", deviceId));

        return parameters;
    }
}
