/*
 * Requests the financing company elements download with no parameters and no body. It passes false
 * and the activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;

public class FinanceLimitFileRequest extends MyDuokanBaseRequest {
    public FinanceLimitFileRequest(Activity activity) {
        super(false, activity);
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/financing/company/elements/download";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // Returns an empty list rather than null, so callers can iterate it directly.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        return paras;
    }

}
