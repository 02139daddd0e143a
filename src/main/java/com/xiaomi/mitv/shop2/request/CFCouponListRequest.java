/*
 * Builds a request under the crowdfunding order coupon path. It passes true and the activity to
 * the base class and sends uid and gid as query parameters with no body.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CFCouponListRequest extends MyDuokanBaseRequest {

    /**
     * Both ids are final and set once, so each instance always sends the same uid and gid pair.
     */
    private final String mUid;
    private final String mGid;

    public CFCouponListRequest(String uid, String gid, Activity activity) {
        super(true, activity);
        mUid = uid;
        mGid = gid;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/crowdfunding/order/coupon";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", mUid));
        params.add(new BasicNameValuePair("gid", mGid));
        return params;
    }
}
