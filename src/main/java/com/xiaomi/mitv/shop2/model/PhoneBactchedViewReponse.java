/*
 * Parses a suite list response into a header and one group of SuiteItem per element of the body
 * array. parse always returns a new instance, even for empty or malformed input, so callers read
 * header.code instead of testing for null. A nonzero header code leaves suiteItems empty, and a
 * JSON error stops parsing but keeps the groups already built.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBactchedViewReponse {

	private static final String TAG = "ProductBactchedViewReponse";

	public static class SuiteItem {
		public String name = null; //套装名字
		public String image = null; //套装预览设备的图片
		public String commodity_id = null; //套装内设备的commodity_id
		public String mitvshop_color = "#19ffffff"; // 默认的颜色
		
	}
	
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
    public List<List<SuiteItem>> suiteItems = new ArrayList<List<SuiteItem>>();
	/**
     * body 是一个数组，每个元素按 key 存放套装内的设备，设备数据取自 style.default；
     * is_cos 为 true 的设备会被跳过。
     * @param jsonString
     * @return
     */
    public static PhoneBactchedViewReponse parse(String jsonString) {
    	PhoneBactchedViewReponse reponse = new PhoneBactchedViewReponse();
        if (!TextUtils.isEmpty(jsonString)) {
            try {
                JSONObject jsonObj = new JSONObject(jsonString);
                reponse.header = CheckoutResponse.Header.parse(jsonObj);
                if (reponse.header.code == 0) {
                    JSONArray jsonbody = jsonObj.optJSONArray("body");
                    if (jsonbody == null) {
                        // A missing body turns the success code into Integer.MIN_VALUE, whereas an
                        // empty body array keeps code 0 with no groups.
                        reponse.header.code = Integer.MIN_VALUE;
                    } else if (jsonbody != null) {
                    	int len = jsonbody.length();
                    	Log.e(TAG , " body size : " +len);
                    	for (int i = 0; i < len; i++) {
                    		List<SuiteItem> tmpPhoneSuiteList = new ArrayList<SuiteItem>();
							// getJSONObject throws JSONException when an element is not an object,
							// which ends the loop through the catch below.
							Iterator<String> keys = jsonbody.getJSONObject(i)
									.keys();
							while (keys.hasNext()) {
								SuiteItem suitItem = new SuiteItem();
								String key = keys.next();
								Log.e(TAG, "i = " + i + " key : " + key);
								JSONObject suiteItemObject = jsonbody
										.getJSONObject(i).optJSONObject(key)
										.optJSONObject("style").optJSONObject(
												"default");

								// optBoolean returns false when is_cos is absent, so only entries
								// that set it to true are dropped.
								if (!suiteItemObject.optBoolean("is_cos")) {
									suitItem.name = suiteItemObject
											.optString("name");
									suitItem.image = suiteItemObject
											.optString("image");
									suitItem.commodity_id = suiteItemObject
											.optString("goods_id");
									// optString returns an empty string for a missing key, so an
									// absent or empty mitvshop_color leaves the SuiteItem default
									// in place.
									if (suiteItemObject
											.optString("mitvshop_color") != null
											&& !suiteItemObject.optString(
													"mitvshop_color").isEmpty()) {
										suitItem.mitvshop_color = suiteItemObject
												.optString("mitvshop_color");
									}

									Log.e(TAG, " name : " + suitItem.name);
									Log.e(TAG, " image : " + suitItem.image);
									Log.e(TAG, " commodity_id : " + suitItem.commodity_id);
									Log.e(TAG, " mitvshop_color : " + suitItem.mitvshop_color);
									tmpPhoneSuiteList.add(suitItem);
								} else {
									Log
											.e(TAG,
													"is_cos = true for name : "
															+ suiteItemObject
																	.optString("name"));
								}

							}
							// The group is added even when every entry was skipped, which keeps
							// group positions aligned with body indexes.
							reponse.suiteItems.add(tmpPhoneSuiteList);
                    	}
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return reponse;
    }
    
   
}
