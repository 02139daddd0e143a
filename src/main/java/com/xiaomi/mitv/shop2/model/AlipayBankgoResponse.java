/*
 * Parses the reply to a payment request and classifies it. Success needs response_code "00000" and
 * result_code ORDER_SUCCESS_PAY_SUCCESS, both compared ignoring case. The body fields are read
 * only when the header code is 0.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AlipayBankgoResponse {
    
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    /**
     * Non-success default, so an empty or unparsable reply, or one with a non-zero header code, is
     * never taken as paid.
     */
    public String response_code = "11111";
    public String result_code;
    public String desc;
    public int check_order;

    public boolean isPaySuccess() {

        return "00000".equalsIgnoreCase(response_code)
                && "ORDER_SUCCESS_PAY_SUCCESS".equalsIgnoreCase(result_code);
    }

    public String getErrorMessage() {
        // Falls back to the localized pay_error text when the server sends no desc.
        return TextUtils.isEmpty(desc) ? App.getInstance().getResources().getString(R.string.pay_error) : desc;
    }

    public static AlipayBankgoResponse parse(String res) {

        AlipayBankgoResponse result = new AlipayBankgoResponse();

        if (TextUtils.isEmpty(res))
            return result;

        try {

            JSONObject jo = new JSONObject(res);
            result.header = CheckoutResponse.Header.parse(jo);
            if (result.header.code == 0) {

                // The body is a JSON string that is parsed again. When the key is absent,
                // optString gives an empty string, the JSONObject constructor throws, and the
                // fields keep their defaults.
                String body = jo.optString("body");

                if (body != null) {

                    JSONObject bo = new JSONObject(body);

                    result.response_code = bo.optString("response_code");
                    result.result_code = bo.optString("result_code");
                    result.desc = bo.optString("desc");
                    result.check_order = bo.optInt("check_order");
                }
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }

        return result;
    }

    public boolean shouldCheckOrder() {
    	
    	// Depends only on the header, so it can be true even though no body field was parsed.
    	return header.code == 4000003;
    }
}
