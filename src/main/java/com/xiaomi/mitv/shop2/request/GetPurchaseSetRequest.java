/*
 * Requests a purchase set for a user and phone type from "/phone/getPurchaseSet". It passes true
 * and the activity to the base and supplies no body bytes.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetPurchaseSetRequest extends MyDuokanBaseRequest {

    private String mUid;
    /**
     * Sent as "phoneType" exactly as given, with no check made here.
     */
    private String mPhoneType;

    public GetPurchaseSetRequest(String uid, String phoneType, Activity activity) {
        super(true, activity);
        this.mUid = uid;
        this.mPhoneType = phoneType;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/phone/getPurchaseSet";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        // uid goes first, then phoneType. Null values still produce pairs.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("phoneType", mPhoneType));
        return paras;
    }

}
