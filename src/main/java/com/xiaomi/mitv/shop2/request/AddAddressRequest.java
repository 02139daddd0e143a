/*
 * Sends one new address for the signed-in user. getPath names the endpoint, getParameters puts
 * uid, type and any verify code in the query, and getInput supplies the address itself as the
 * body. The MyDuokanBaseRequest base receives all three answers.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.Address;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Adds an address to the account for the given address type. The address travels as the JSON
 * body (Address.toString()); the reply's body.result is the new address id, header code -3 asks
 * for a verify code, sent again as checkCode.
 */
public class AddAddressRequest extends MyDuokanBaseRequest {
    private final String mUid;
    private final Address mAddress;
    private final String mType;
    private final String mCode;

    /**
     * code is null on a first attempt and holds the verify code on a retry; the field is final, so
     * a retry needs a new request object.
     */
    public AddAddressRequest(String uid, Address address, String type, String code, Activity activity) {
        super(true, activity);
        mUid = uid;
        mAddress = address;
        mType = type;
        mCode = code;
    }

    @Override
    protected byte[] getInput() {
        byte[] b = null;
        try {
            String body = mAddress.toString();
            Log.i("AddAddressRequest", "AddAddressRequest: " + body);
            // Any failure while building the body is printed, and null is returned in place of the
            // bytes.
            b = body.getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    protected String getPath() {
        return "/address/add";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", mUid));
        paras.add(new BasicNameValuePair("type", mType));
        // A null code leaves checkCode out entirely rather than sending an empty value.
        if (mCode != null) {
            paras.add(new BasicNameValuePair("checkCode", mCode));
        }
        return paras;
    }
}
