/*
 * Requests "DuoBaoRecordDetail" from "/mione/order" for a user and period, adding mid only when
 * one is given.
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

public class MiOneRecordDetailRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String periodId;
    /**
     * Optional; when it is null or empty it is not sent.
     */
    private final String mid;

    public MiOneRecordDetailRequest(String uid, String periodId, String mid, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.periodId = periodId;
        this.mid = mid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/mione/order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "DuoBaoRecordDetail"));
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("periodId", periodId));
        // When present, mid is the only value here built as a MyNameValuePair with the flag true;
        // the rest use BasicNameValuePair.
        if(!TextUtils.isEmpty(mid))
        {
            params.add(new MyNameValuePair("mid", mid, true));
        }
        return params;
    }
}
