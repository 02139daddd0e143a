/*
 * Parses a customer-expectation reply into the header, a success flag and an array of codes, and
 * derives canReturn from those codes. The body is a nested JSON string read only when the header
 * code is 0. JSON errors are printed and swallowed, returning whatever was filled so far.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDRefundCustomerExpectResponse {
	public static class CustomerExpectComp {
		// 10 退货
		int code;
	}
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	public boolean success = false;
	public CustomerExpectComp[] result;
	public boolean canReturn = false;
	
    // parse response
    public static JDRefundCustomerExpectResponse parse(String input) {
    	JDRefundCustomerExpectResponse result = new JDRefundCustomerExpectResponse();
        if (!TextUtils.isEmpty(input)) {
            try {
            	JSONObject root = new JSONObject(input);
            	result.header = CheckoutResponse.Header.parse(root);
            	if (result.header.code == 0) {
	            	String body = root.optString("body");
	            	if (body != null) {
	            		JSONObject bodyObject = new JSONObject(body);
	            		result.success = bodyObject.optBoolean("success");
	            		JSONArray array = bodyObject.optJSONArray("result");
	            		if (array != null) {
	            			result.result = new CustomerExpectComp[array.length()];
	            			for (int i = 0; i < array.length(); i++) {
	            				// getJSONObject throws for a non-object element, which leaves the
	            				// later slots null.
	            				JSONObject comp = array.getJSONObject(i);
	            				result.result[i] = new CustomerExpectComp();
	            				result.result[i].code = comp.optInt("code");
	            				// canReturn turns true if any entry has code 10, so codes [4, 10]
	            				// give true and [4] gives false. result stays null when the array
	            				// is absent.
	            				if (result.result[i].code == 10) {
	            					result.canReturn = true;
	            				}
	            			}
	            		}
	            	}
            	}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
