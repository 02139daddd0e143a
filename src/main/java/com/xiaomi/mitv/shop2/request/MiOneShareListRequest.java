/*
 * Requests "ShareList" from "/mione/product" for a given id and type, always asking for page 1
 * with size 50. An optional mid is added when one is given.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.network.MyNameValuePair;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MiOneShareListRequest extends MyDuokanBaseRequest {

    private String pid;
    private String type;
    private String mid;

    public MiOneShareListRequest(String pid, String type, String mid)
    {
        super(false, null);
        this.pid = pid;
        this.type = type;
        this.mid = mid;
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
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("operator", "ShareList"));
        // The pid value goes under the name "id", not "productId" as in the other product requests
        // here.
        params.add(new BasicNameValuePair("id", pid));
        params.add(new BasicNameValuePair("pageIndex", "1"));
        params.add(new BasicNameValuePair("pageSize", "50"));
        params.add(new BasicNameValuePair("type", type));
        // A null or empty mid leaves the parameter out; otherwise it is sent as a MyNameValuePair
        // with the flag true.
        if(!TextUtils.isEmpty(mid))
        {
            params.add(new MyNameValuePair("mid", mid, true));
        }
        return params;
    }
}
