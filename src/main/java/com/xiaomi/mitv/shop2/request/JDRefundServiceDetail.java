/*
 * Requests details of one after-sale service at /jd/refund/service/detail, with no body.
 * String.valueOf converts the long id, so 12345 is sent as "12345". The fixed appendInfoSteps
 * value "1,2,3,4,5" goes with every call.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class JDRefundServiceDetail extends MyDuokanBaseRequest {
    private final long mAfsServiceId;

    public JDRefundServiceDetail(long afsServiceId, Activity activity) {
        super(false, activity);
        mAfsServiceId = afsServiceId;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/refund/service/detail";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<>();
        para.add(new BasicNameValuePair("afsServiceId", String.valueOf(mAfsServiceId)));
        para.add(new BasicNameValuePair("appendInfoSteps", "1,2,3,4,5"));
        return para;
    }
}
