/*
 * Builds the product checkout request for one goods entry, sending only query parameters and no
 * body; the base class gets true and the activity.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CheckoutRequest extends MyDuokanBaseRequest {

    private String mUid;
    private String mGid;
    private String mItemId;
    /**
     * Read only in getParameters, to choose the source value.
     */
    private int mGoodStatus;

    public CheckoutRequest(String uid, String gid, String itemId, int goodStatus,
            Activity activity) {
        super(true, activity);

        mUid = uid;
        mGid = gid;
        mItemId = itemId;
        mGoodStatus = goodStatus;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/product/checkout";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("uid", mUid));
        params.add(new BasicNameValuePair("gid", mGid));
        // The item id is optional and is left out entirely when null; consumption=1 follows every
        // time.
        if (null != mItemId) {
            params.add(new BasicNameValuePair("itemId", mItemId));
        }
        params.add(new BasicNameValuePair("consumption", "1"));
        // Status 2 adds source=presales and status 3 adds source=bigtap; any other value, such as
        // 1, sends no source at all.
        if (2 == mGoodStatus) {
            params.add(new BasicNameValuePair("source", "presales"));
        } else if (3 == mGoodStatus) {
            params.add(new BasicNameValuePair("source", "bigtap"));
        }
        return params;
    }
}
