/*
 * Builds the request that lists a user's entries under the favorate path: the base class gets true
 * and the activity, uid is the only query parameter, and there is no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AutoMiaoShaOrderListRequest extends MyDuokanBaseRequest {

    /**
     * Assigned once in the constructor and read only when the parameters are built.
     */
    private String mUid;

    public AutoMiaoShaOrderListRequest(String uid,
            Activity activity) {
        super(true, activity);
        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/favorate/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<NameValuePair>();
        para.add(new BasicNameValuePair("uid", mUid));
        return para;
    }
}
