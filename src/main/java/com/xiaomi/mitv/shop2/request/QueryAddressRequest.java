/*
 * Queries "/address/type/query" using a JSON body rather than form pairs. getInput packs province,
 * city, district and type into a JSON object, logs it and returns its UTF-8 bytes. getParameters
 * returns an empty list.
 */
package com.xiaomi.mitv.shop2.request;

import android.util.Log;

import com.xiaomi.mitv.shop2.network.DKResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class QueryAddressRequest extends MyDuokanBaseRequest {

    private final String province;
    private final String city;
    private final String district;
    private final String type;

    public QueryAddressRequest(String province,String city,String district,String type) {
        super(false, null);
        this.province=province;
        this.city=city;
        this.district=district;
        this.type=type;
    }

    @Override
    protected byte[] getInput() {
        // With org.json, putting a null value removes that key. A null district therefore leaves
        // "district" out of the JSON instead of sending null.
        JSONObject object = new JSONObject();
        byte[] bytes = null;
        try {
            object.put("province", province);
            object.put("city",city);
            object.put("district",district);
            object.put("type",type);
            Log.i("AddAddressRequest","AddAddressRequest: "+object.toString());
            bytes = object.toString().getBytes("utf-8");
        }catch (Exception e){
            e.printStackTrace();
        }
        return bytes;
    }

    @Override
    protected String getPath() {
        return "/address/type/query";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        return paras;
    }

    @Override
    protected DKResponse beforeSend() {
        return super.beforeSend();
    }

}
