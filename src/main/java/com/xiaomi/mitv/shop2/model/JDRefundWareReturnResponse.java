/*
 * Parses a ware-return reply into the header, a success flag and an array of codes, and derives
 * canOnSite from those codes. The nested body string is read only when the header code is 0. JSON
 * errors are printed and the partly filled result is returned.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDRefundWareReturnResponse {
	public static class CustomerExpectComp {
		// 4 上门取件
		int code;
	}
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	public boolean success = false;
	public CustomerExpectComp[] result;
	public boolean canOnSite = false;
	
    // parse response
    public static JDRefundWareReturnResponse parse(String input) {
    	JDRefundWareReturnResponse result = new JDRefundWareReturnResponse();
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
	            				JSONObject comp = array.getJSONObject(i);
	            				result.result[i] = new CustomerExpectComp();
	            				result.result[i].code = comp.optInt("code");
	            				// canOnSite turns true once any entry has code 4 and is never
	            				// reset, so codes [10, 4, 1] still give true. Without the array,
	            				// result stays null and canOnSite stays false.
	            				if (result.result[i].code == 4) {
	            					result.canOnSite = true;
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
