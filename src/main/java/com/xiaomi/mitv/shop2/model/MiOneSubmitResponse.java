/*
 * Parses a submit reply, reading the order id and period id from data. The serials array is copied
 * as strings in array order, with empty entries skipped. A failed parse leaves code 0, both ids
 * null and serials empty.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneSubmitResponse {
    public int code;
    public String desc;
    public String order_id;
    public String period_id;
    /**
     * Never null, so callers may iterate it directly.
     */
    public List<String> serials = new ArrayList<String>();

    public static MiOneSubmitResponse parse(String json) {
        MiOneSubmitResponse ret = new MiOneSubmitResponse();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                ret.order_id = data.optString("order_id");
                ret.period_id = data.optString("period_id");
                JSONArray serialArray = data.optJSONArray("serials");
                if (serialArray != null) {
                    int length = serialArray.length();
                    for (int i = 0; i < length; i++) {
                        // Numeric array elements come back as their text form through optString.
                        String serial = serialArray.optString(i);
                        if (!TextUtils.isEmpty(serial)) {
                            ret.serials.add(serial);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
