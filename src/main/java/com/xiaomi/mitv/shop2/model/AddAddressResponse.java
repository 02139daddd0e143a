/*
 * Turns a JSON reply into a result that carries a new address id. The shared header is parsed
 * first, and body.result is read only when the header code is 0.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAddressResponse {

    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public String addressId;

    public static AddAddressResponse parse(String res) {

        AddAddressResponse response = new AddAddressResponse();

        // Null or empty input returns the default object: a fresh header and a null addressId.
        if (TextUtils.isEmpty(res))
            return response;

        try {

            JSONObject jo = new JSONObject(res);
            response.header = CheckoutResponse.Header.parse(jo);

            if (response.header.code == 0) {

                JSONObject body = jo.optJSONObject("body");
                if (body != null) {
                    response.addressId = body.optString("result");
                }
            }

        } catch (JSONException e) {
            // Malformed JSON is only logged, and the partly filled object is still returned, so
            // callers check header.code and addressId.
            e.printStackTrace();
        }

        return response;
    }
}
