/*
 * Pages through a user's gifts at "/gift/list" using start and length. It passes true and the
 * activity to the base.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GiftListRequest extends MyDuokanBaseRequest {
    
    private final String uid;
    /**
     * The offset and count are sent as decimal strings with no bounds check, so negative values go
     * out as they are. For example, start 20 and length 10 send "20" and "10".
     */
    private final int start;
    private final int length;

    public GiftListRequest(String uid, int start, int length, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.start = start;
        this.length = length;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/gift/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // A fresh list is built on each call.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", uid));
        params.add(new BasicNameValuePair("start", String.valueOf(start)));
        params.add(new BasicNameValuePair("length", String.valueOf(length)));
        return params;
    }

}
