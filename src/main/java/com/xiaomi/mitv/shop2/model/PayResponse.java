/*
 * Parses a pay reply the same way as Order: the header first, then body is copied only when the
 * header code is 0. Empty or unparseable input leaves body null.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PayResponse {
    public String body;
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public static PayResponse parse(String json) {
        PayResponse payResponse = new PayResponse();
        if (TextUtils.isEmpty(json)) {
            return payResponse;
        }

        try {
            JSONObject root = new JSONObject(json);
            payResponse.header = CheckoutResponse.Header.parse(root);
            if (payResponse.header.code == 0) {
                // optString yields an empty string for a missing body, so on a zero code body
                // becomes an empty string rather than staying null.
                String body = root.optString("body");
                if (body != null) {
                    payResponse.body = body;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payResponse;
    }
}
