/*
 * Sends a user id as a JSON body to a fixed "/redpacket/..." path, and getParameters returns null
 * instead of a list. The constructor is protected, so only subclasses or classes in this package
 * can create the request.
 */
package com.xiaomi.mitv.shop2.request;

import android.app.Activity;
import android.util.Log;

import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class RedPacketsRequest extends MyDuokanBaseRequest {

    private final String mUid;

    protected RedPacketsRequest(String uid, Activity activity) {
        super(true, activity);
        mUid = uid;
    }

    @Override
    protected byte[] getInput() {
        JSONObject object = new JSONObject();
        byte[] bytes = null;
        try {
            // The uid is sent under the key "user_id". If it is null, org.json drops the key,
            // leaving an empty object.
            object.put("user_id",mUid);
            Log.d("RedPacketsRequest", "RedPacketsRequest: "+object.toString());
            bytes = object.toString().getBytes("utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    protected String getPath() {
        return "/redpacket/b89213dda7a3e029b784aa241a1b3dad/601/16/zh/CN";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        return null;
    }
}
