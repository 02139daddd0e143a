/*
 * Requests a user's "PayLog" entries from "/mione/order", with logType fixed to "0" and paging
 * passed as query parameters. The short constructor defaults to page 1 of size 100, while the long
 * one takes paging from the caller.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOnePayLogRequest extends MyDuokanBaseRequest {
    private final String uid;
    private final int pageIndex;
    private final int pageSize;

    /**
     * Defaults to pageIndex 1 and pageSize 100.
     */
    public MiOnePayLogRequest(String uid, Activity activity) {
        super(true, activity);
        this.uid = uid;
        pageIndex = 1;
        pageSize = 100;
    }

    /**
     * Paging values are stored as given, with no range check.
     */
    public MiOnePayLogRequest(String uid, int pageIndex, int pageSize, Activity activity){
        super(true, activity);
        this.uid = uid;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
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
        params.add(new BasicNameValuePair("operator", "PayLog"));
        params.add(new BasicNameValuePair("uid", uid));
        // Sent as "0" whichever constructor was used.
        params.add(new BasicNameValuePair("logType", "0"));
        params.add(new BasicNameValuePair("pageIndex", String.valueOf(pageIndex)));
        params.add(new BasicNameValuePair("pageSize", String.valueOf(pageSize)));

        return params;
    }
}
