/*
 * Turns a JSON reply into a CouponLucky holding the parsed header and, only when the header code
 * is 0, the body's prize_name. Empty or malformed input still yields an object, never null.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CouponLucky {
    public String prize_name;
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public static CouponLucky parse(String json) {
        CouponLucky couponLucky = new CouponLucky();
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                couponLucky.header = CheckoutResponse.Header.parse(root);
                // A nonzero code leaves prize_name null, and the header keeps the code for the
                // caller to check.
                if (couponLucky.header.code == 0) {
                    JSONObject body = root.optJSONObject("body");
                    if (body != null) {
                        couponLucky.prize_name = body.optString("prize_name");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return couponLucky;
    }
}
