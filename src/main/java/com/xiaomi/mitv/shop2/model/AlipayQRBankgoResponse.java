/*
 * Parses a payment reply into a QR code string and a message, reading the body only when the
 * header code is 0. The pay type picks the body key that holds the code, matched ignoring case:
 * code_url for PAY_TYPE_WEIXIN, qr_code for PAY_TYPE_ALIPAY_SAOMA and pay_url for
 * PAY_TYPE_ALIPAY_DAIKOU.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayQRBankgoResponse {

    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public String qr_code;
    public String response_message;

    public static AlipayQRBankgoResponse parse(String res, String type) {

        AlipayQRBankgoResponse result = new AlipayQRBankgoResponse();

        // Empty input returns an object with a default header and null fields.
        if (TextUtils.isEmpty(res))
            return result;

        try {

            JSONObject jo = new JSONObject(res);
            result.header = CheckoutResponse.Header.parse(jo);
            if (result.header.code == 0) {

                String body = jo.optString("body");

                if (body != null) {

                    JSONObject bo = new JSONObject(body);

                    // Any other type leaves qr_code null, while response_message is still read.
                    if ("PAY_TYPE_WEIXIN".equalsIgnoreCase(type)) {
                        result.qr_code = bo.optString("code_url");
                    } else if ("PAY_TYPE_ALIPAY_SAOMA".equalsIgnoreCase(type)) {
                    	result.qr_code = bo.optString("qr_code");
                    } else if ("PAY_TYPE_ALIPAY_DAIKOU".equalsIgnoreCase(type)) {
                    	result.qr_code = bo.optString("pay_url");
                    }

                    result.response_message = bo.optString("response_message");
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return result;
    }
}
