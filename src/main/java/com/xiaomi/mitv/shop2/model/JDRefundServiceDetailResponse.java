/*
 * Parses a refund service-detail reply into the header, a success flag, the order id and a list of
 * tracking entries. The body is a nested JSON string read only when the header code is 0. Inside
 * it, the result object supplies the order id and an array of entries, and each entry is copied
 * into a ServiceTrackInfo in array order. JSON errors are printed and the partly filled result is
 * returned.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JDRefundServiceDetailResponse {
	public static class ServiceTrackInfo {
		public String context;
		public String createDate;
		public String createName;
	}
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	public boolean success = false;
	public String orderId;
	/**
	 * Starts empty so callers can iterate without a null check, even when parsing stops early.
	 */
	public List<ServiceTrackInfo> serviceTrackInfoDTOs = new ArrayList<ServiceTrackInfo>();
	
    // parse response
    public static JDRefundServiceDetailResponse parse(String input) {
    	JDRefundServiceDetailResponse result = new JDRefundServiceDetailResponse();
        if (!TextUtils.isEmpty(input)) {
            try {
            	JSONObject root = new JSONObject(input);
            	result.header = CheckoutResponse.Header.parse(root);
            	if (result.header.code == 0) {
	            	String body = root.optString("body");
	            	if (body != null) {
	            		JSONObject bodyObject = new JSONObject(body);
	            		result.success = bodyObject.optBoolean("success");
	            		JSONObject resultObject = bodyObject.optJSONObject("result");
	            		if (resultObject != null) {
	            			// Missing keys give empty strings through optString, so orderId stays
	            			// null only when the result object is absent.
	            			result.orderId = resultObject.optString("orderId");
	            			JSONArray arr = resultObject.optJSONArray("serviceTrackInfoDTOs");
	            			if (arr != null) {
	            				for (int i = 0; i < arr.length(); i++) {
	            					// A non-object element throws, and the entries added before it
	            					// are kept.
	            					JSONObject trackInfoObj = arr.getJSONObject(i);
	            					ServiceTrackInfo trackInfo = new ServiceTrackInfo();
	            					trackInfo.context = trackInfoObj.optString("context");
	            					trackInfo.createDate = trackInfoObj.optString("createDate");
	            					trackInfo.createName = trackInfoObj.optString("createName");
	            					result.serviceTrackInfoDTOs.add(trackInfo);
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
