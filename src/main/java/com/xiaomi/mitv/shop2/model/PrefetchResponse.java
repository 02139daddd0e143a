/*
 * Turns a JSON array of product objects into a ProductDetail array by re-serializing each element
 * for ProductDetail.parse. Empty input returns null, and any other input always returns a
 * response.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrefetchResponse {
	public ProductDetail[] details;
	
	public static PrefetchResponse parse(String jsonString) {
		if (TextUtils.isEmpty(jsonString)) {
			return null;
		}
		
		PrefetchResponse res = new PrefetchResponse();
		try {
			JSONArray array = new JSONArray(jsonString);
			Log.i("PrefetchResponse", "array count: " + array.length());
			// Text that is not a valid array leaves details null. A non-object element makes
			// getJSONObject throw, leaving that slot and later ones null, and a failed
			// ProductDetail.parse also leaves its slot null.
			res.details = new ProductDetail[array.length()];
			for (int i = 0; i < array.length(); ++i) {
				JSONObject jsonObject = array.getJSONObject(i);
				String strObj = jsonObject.toString();
				res.details[i] = ProductDetail.parse(strObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return res;

	}
	
}
