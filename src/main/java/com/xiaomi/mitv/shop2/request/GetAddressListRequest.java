package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.text.TextUtils;

import com.xiaomi.mitv.shop2.db.ShopDBManager;
import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists the user's addresses of a given type, and offers a stored copy before the reply.
 */
public class GetAddressListRequest extends MyDuokanBaseRequest {

    private String uid;
    private String type;


    public GetAddressListRequest(String uid, String type, Activity activity) {
        super(true, activity);
        this.uid = uid;
        this.type = type;
    }

    @Override
    protected byte[] getInput() {
        return null;
    }

    @Override
    protected String getPath() {
        return "/address/list";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("uid", uid));
        paras.add(new BasicNameValuePair("type", type));
        return paras;
    }
    
    /**
     * If a non-empty address list is stored under this uid and type, it returns a response built
     * from it (status 1, handed to onBeforeSendDone). Otherwise it returns null. The request goes
     * out in both cases.
     */
    @Override
    protected DKResponse beforeSend() {
        ShopDBManager api = ShopDBManager.INSTANCE;
        // The key comes from both uid and type, so each type is stored separately.
        String address = api.getValue(Util.getUidAndTypeKey(uid, type), "address_list");
        if (!TextUtils.isEmpty(address)) {
            return new DKResponse(1, address, false);
        }
        return null;
    }

}
