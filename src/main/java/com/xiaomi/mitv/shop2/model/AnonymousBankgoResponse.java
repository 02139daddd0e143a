/*
 * When the header code is 0, parses a reply body string into qr_code, weixin_native_qr_code,
 * response_message and the jd_payment_enable flag. Empty input returns the defaults.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousBankgoResponse {
	
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	
	public String qr_code;
    /**
     * It starts as null, but a parsed body sets an empty string when the key is missing.
     */
    public String weixin_qr_code = null;
    public String response_message;
    public boolean supportJD = false;
    public static AnonymousBankgoResponse parse(String res) {
    	
		AnonymousBankgoResponse result = new AnonymousBankgoResponse();

		if (TextUtils.isEmpty(res))
			return result;

		try {

			JSONObject jo = new JSONObject(res);
			result.header = CheckoutResponse.Header.parse(jo);
			if (result.header.code == 0) {

				// The body comes as a string that is parsed again; a missing body makes the
				// JSONObject constructor throw, and the defaults stay.
				String body = jo.optString("body");

				if (body != null) {

					JSONObject bo = new JSONObject(body);

					result.qr_code = bo.optString("qr_code");
                    result.weixin_qr_code =bo.optString("weixin_native_qr_code");
                    result.response_message = bo.optString("response_message");
                    result.supportJD = bo.optBoolean("jd_payment_enable");
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}

		return result;
    }
}
