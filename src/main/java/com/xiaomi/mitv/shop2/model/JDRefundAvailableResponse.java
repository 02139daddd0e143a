/*
 * Turns a refund-availability reply into a header, a success flag and an integer result. The
 * header is parsed first. The body, itself a JSON string nested in the root, is read only when the
 * header code is 0. Any JSON error is printed and the partly filled result is returned, never
 * null.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JDRefundAvailableResponse {
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	public boolean success = false;
	public int result = 0;
	
    // parse response
    public static JDRefundAvailableResponse parse(String input) {
    	JDRefundAvailableResponse result = new JDRefundAvailableResponse();
        if (!TextUtils.isEmpty(input)) {
            try {
            	JSONObject root = new JSONObject(input);
            	result.header = CheckoutResponse.Header.parse(root);
            	if (result.header.code == 0) {
	            	String body = root.optString("body");
	            	if (body != null) {
	            		JSONObject bodyObject = new JSONObject(body);
	            		result.success = bodyObject.optBoolean("success");
	            		result.result = bodyObject.optInt("result");
	            	}
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
