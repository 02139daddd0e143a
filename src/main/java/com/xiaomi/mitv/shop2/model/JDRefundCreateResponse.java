/*
 * Parses a refund-creation reply. The header comes first, and only when its code is 0 is the body
 * string parsed as a second JSON object for success, result and resultMessage. Empty input returns
 * the defaults. A missing body gives optString's empty string, which JSONObject rejects, and the
 * caught exception leaves a header-only result.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class JDRefundCreateResponse {
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	public boolean success = false;
	public int result = 0;	
	public String resultMessage;
	
    // parse response
    public static JDRefundCreateResponse parse(String input) {
    	JDRefundCreateResponse result = new JDRefundCreateResponse();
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
	            		result.resultMessage = bodyObject.optString("resultMessage");
	            	}
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
