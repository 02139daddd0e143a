/*
 * Reads response_code from a JSON reply. isUnbindOk() is true only for "00000", ignoring case, so
 * a parse failure leaves the code null and the result false.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayUnbindResponse {

    private String response_code;

    public AlipayUnbindResponse(String res) {

        try {

            JSONObject jo = new JSONObject(res);
            response_code = jo.optString("response_code");

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    public boolean isUnbindOk() {

        return "00000".equalsIgnoreCase(response_code);
    }
}
