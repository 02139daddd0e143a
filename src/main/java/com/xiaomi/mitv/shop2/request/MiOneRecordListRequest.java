/*
 * Lists a user's "DuoBaoRecordList" entries from "/mione/order", always asking for page 1 with
 * size 100 and adding mid only when one is given.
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

public class MiOneRecordListRequest extends MyDuokanBaseRequest {

    private final String uid;
    private final String mid;

    public MiOneRecordListRequest(String uid, String mid, Activity activity) {
        super(true, activity);
        this.uid = uid;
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
        params.add(new BasicNameValuePair("operator", "DuoBaoRecordList"));
        params.add(new BasicNameValuePair("uid", uid));
        // Paging is fixed, so entries past the first 100-entry page can't be requested through
        // this class.
        params.add(new BasicNameValuePair("pageIndex", "1"));
        params.add(new BasicNameValuePair("pageSize", "100"));
        // A null or empty mid leaves the parameter out; otherwise it is sent as a MyNameValuePair
        // with the flag true.
        if(!TextUtils.isEmpty(mid))
        {
            params.add(new MyNameValuePair("mid", mid, true));
        }
        return params;
    }
}
