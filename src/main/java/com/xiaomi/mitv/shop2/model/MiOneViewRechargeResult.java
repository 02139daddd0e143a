/*
 * Parses a recharge status reply, keeping the data.order_status string for isSuccess to test.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOneViewRechargeResult {
    public int code;
    public String desc;
    public String order_status; // "1" means success

    public static MiOneViewRechargeResult parse(String json) {
        MiOneViewRechargeResult ret = new MiOneViewRechargeResult();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                ret.order_status = data.optString("order_status");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Calling the comparison on the literal makes this return false rather than throw when
     * order_status is still null after a failed parse or a missing data object.
     */
    public boolean isSuccess() {
        return "1".equalsIgnoreCase(order_status);
    }
}
