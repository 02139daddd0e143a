/*
 * Reads a reply with a top-level code and desc and a data object holding the balance, recharge and
 * pay amounts plus a need_recharge flag.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOneCheckoutResponse {
    public String balance_amount;
    public String recharge_amount;
    public String pay_amount;
    /**
     * -1 remains only when the string cannot be parsed; once it is parsed, a missing code becomes
     * 0 through optInt.
     */
    public int code = -1;
    public String desc;
    public boolean need_recharge;

    public static MiOneCheckoutResponse parse(String jsonString) {
        MiOneCheckoutResponse response = new MiOneCheckoutResponse();
        try {
            JSONObject object = new JSONObject(jsonString);
            response.code = object.optInt("code");
            response.desc = object.optString("desc");
            JSONObject result = object.optJSONObject("data");
            // Without data, the amount fields stay null and need_recharge stays false.
            if (result != null) {
                response.balance_amount = result.optString("balance_amount");
                response.need_recharge = result.optBoolean("need_recharge");
                response.pay_amount = result.optString("pay_amount");
                response.recharge_amount = result.optString("recharge_amount");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }
}
