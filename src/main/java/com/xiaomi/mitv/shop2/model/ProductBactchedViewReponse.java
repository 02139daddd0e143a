/*
 * Parses a JSON reply whose body is an array of suites into lists of slim product entries for
 * display. parse() reads the header first and walks the body only when the header code is 0. Each
 * array element becomes one inner list in suiteItems, built from the style.default object under
 * every key of that element.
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

// 包含若干子包的 ProductView 响应类
public class ProductBactchedViewReponse {
		
	public CheckoutResponse.Header header = new CheckoutResponse.Header();
	/**
	 * Holds one inner list per body element, in array order. An element whose entries are all
	 * skipped still adds an empty list.
	 */
	public  List< List<SuiteItem>>   suiteItems  = new ArrayList< List<SuiteItem> >(); 
	
	private static final String TAG = "ProductBactchedViewReponse";

	// 子包中的精简商品信息
	public static class SuiteItem {
		public String name;
		public String image;
		public String commodity_id;
		public String mitvshop_color;

		public SuiteItem()
		{
			name = null;
			image = null;
			commodity_id = null;
			// This colour is kept when the source gives none or gives an empty string.
			mitvshop_color = "#19ffffff";
		}
	}
	
	public static ProductBactchedViewReponse parse(String json) {
		ProductBactchedViewReponse obj = new ProductBactchedViewReponse();
		
		if (TextUtils.isEmpty(json)) {
			// Empty or null input yields an object with the default header and no suites.
			return obj;
		}

		try {
			JSONObject jsonobj = new JSONObject(json);
			obj.header = CheckoutResponse.Header.parse(jsonobj);
			
			if (obj.header.code == 0) {
				
				JSONArray body = jsonobj.optJSONArray("body");
				// 遍历 body 下每个 {key:ProductView} 格式的子对象来构造 SuiteItem 包
				if( null == body) {
					// A header code of 0 with no body array is turned into Integer.MIN_VALUE, so
					// callers see a failure rather than an empty success.
					obj.header.code = Integer.MIN_VALUE;
					return obj;
				}
				
				if(null != body) {
					int iSuitesNum = 0;
					iSuitesNum = body.length();
					Log.e(TAG, " body size : " + iSuitesNum);
					for( int i = 0;i<iSuitesNum;i++) {
						List< SuiteItem> oneSuite = new ArrayList<SuiteItem>();
						
						JSONObject SuiteEachItemObj = body.getJSONObject(i);
						Iterator<String> keys = SuiteEachItemObj.keys();
						while(keys.hasNext()) {
							SuiteItem item =  new SuiteItem();
							String key = keys.next();
							Log.e(TAG, "i = " + i + " key : " +key);
							JSONObject oSuiteItemOBJContent = body.getJSONObject(i).optJSONObject(key);
							JSONObject subProductObj = oSuiteItemOBJContent.optJSONObject("style");
							JSONObject subProductObjDefault = subProductObj.optJSONObject("default");
							// Entries flagged is_cos are left out of the suite.
							if( subProductObjDefault.optBoolean("is_cos")) {
								Log.e(TAG, "is_cos = true for name : " + subProductObjDefault.optString("name"));
								continue;
							}
							
							item.name = subProductObjDefault.optString("name");
							item.image = subProductObjDefault.optString("image");
							item.commodity_id = subProductObjDefault.optString("goods_id");
							if(null != subProductObjDefault.optString("mitvshop_color") && !subProductObjDefault.optString("mitvshop_color").isEmpty()) {
								item.mitvshop_color =subProductObjDefault.optString("mitvshop_color");
							}


							Log.e(TAG, " name : " + item.name);
							Log.e(TAG, " image : " + item.image);
							Log.e(TAG, " commodity_id : " + item.commodity_id);
							Log.e(TAG, " mitvshop_color : " + item.mitvshop_color);
							oneSuite.add(item);
						}
						obj.suiteItems.add(oneSuite);
					}
				}
			}
		} catch (JSONException e) {
			// On a JSON error the object is returned as far as it got, so suites parsed before the
			// bad element remain.
			e.printStackTrace();
		}
		return obj;
	}
}
