/*
 * Reads is_success from data, then takes title and desc from order_info when it is true or from
 * failed_info otherwise. title and order_desc therefore carry whichever message applies. A missing
 * data object or a failed parse leaves is_success false and both texts null.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOneViewOrderResult {
    public int code;
    public String desc;
    public String title;
    public String order_desc;
    public boolean is_success;

    public static MiOneViewOrderResult parse(String json) {
        MiOneViewOrderResult ret = new MiOneViewOrderResult();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                ret.is_success = data.optBoolean("is_success");
                if (ret.is_success) {
                    JSONObject order_info = data.optJSONObject("order_info");
                    if (order_info != null) {
                        ret.title = order_info.optString("title");
                        // The nested desc key lands in order_desc, separate from the top-level
                        // desc field.
                        ret.order_desc = order_info.optString("desc");
                    }
                } else {
                    JSONObject failed_info = data.optJSONObject("failed_info");
                    if (failed_info != null) {
                        ret.title = failed_info.optString("title");
                        ret.order_desc = failed_info.optString("desc");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
