/*
 * Builds a list of Coupon objects from three reply shapes. parseall and parse both read a header
 * and, when its code is zero, an array under body; parseall keeps every entry, while parse keeps
 * only entries flagged is_available. parseAnonymousResult reads a bare array with no header and
 * also keeps only available entries. Every coupon is marked TYPE_AUTO, and a JSON error stops the
 * loop but keeps the coupons added before it.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CouponList {
  public List<Coupon> coupons = new ArrayList<Coupon>();
  public CheckoutResponse.Header header = new CheckoutResponse.Header();
  /**
   * Keeps every coupon in body regardless of availability, and leaves is_available at its default
   * false.
   */
  public static CouponList parseall(String response) {
    CouponList couponList = new CouponList();
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        couponList.header = CheckoutResponse.Header.parse(jsonObject);
        if (couponList.header.code == 0) {
          JSONArray jsonArray = jsonObject.optJSONArray("body");
          if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
              // getJSONObject throws if an array entry is not an object, which ends the loop with
              // the earlier coupons already in the list.
              JSONObject couponObject = jsonArray.getJSONObject(i);
              Coupon coupon = new Coupon();
              coupon.title = couponObject.optString("couponName");
              coupon.code = couponObject.optString("couponId");
              coupon.value = couponObject.optString("value");
              coupon.usableRange = couponObject.optString("usableRange");
              coupon.endTime = couponObject.optString("endTime");
              // Overrides the TYPE_MANUAL default set in Coupon.
              coupon.type = Coupon.TYPE_AUTO;
              couponList.coupons.add(coupon);

            }
          }
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return couponList;
  }
  public static CouponList parse(String response) {
    CouponList couponList = new CouponList();
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        couponList.header = CheckoutResponse.Header.parse(jsonObject);
        if (couponList.header.code == 0) {
          JSONArray jsonArray = jsonObject.optJSONArray("body");
          if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
              JSONObject couponObject = jsonArray.getJSONObject(i);
              Coupon coupon = new Coupon();
              coupon.title = couponObject.optString("couponName");
              coupon.code = couponObject.optString("couponId");
              // optBoolean treats a missing flag as false, so such an entry is dropped; for body
              // [{is_available:true},{is_available:false}] one coupon results.
              boolean is_available=couponObject.optBoolean("is_available");
              coupon.is_available=is_available;
              coupon.value = couponObject.optString("value");
              coupon.usableRange = couponObject.optString("usableRange");
              coupon.endTime = couponObject.optString("endTime");
              coupon.type = Coupon.TYPE_AUTO;
              if(is_available)
                couponList.coupons.add(coupon);
            }
          }
        }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return couponList;
  }

  /**
   * Parses a plain JSON array of coupons, keeping only the available ones.
   */
  public static CouponList parseAnonymousResult(String response) {
    CouponList couponList = new CouponList();
    if (!TextUtils.isEmpty(response)) {
      try {
        // The reply itself is the array, and no header is parsed, so header keeps its default.
        JSONArray jsonArray = new JSONArray(response);
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
              JSONObject couponObject = jsonArray.getJSONObject(i);
              Coupon coupon = new Coupon();
              coupon.title = couponObject.optString("couponName");
              coupon.code = couponObject.optString("couponId");
              boolean is_available=couponObject.optBoolean("is_available");
              coupon.is_available=is_available;
              // Unlike parse, this method does not read usableRange and endTime, so they stay
              // null.
              coupon.value = couponObject.optString("value");
              coupon.type = Coupon.TYPE_AUTO;
              if(is_available)
                couponList.coupons.add(coupon);
            }

      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return couponList;
  }
}
