/*
 * Turns an add-to-cart reply into a success flag and an item id, choosing one of two body layouts
 * by whether an activity id was passed. Both paths first require a header code of zero. A missing
 * level leaves isSuccess false and itemId null.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartResponse {
  public CheckoutResponse.Header header = new CheckoutResponse.Header();
  public boolean isSuccess = false;
  public String itemId;

  public static CartResponse parse(String response, String activityId) {
    CartResponse cartResponse = new CartResponse();
    if (!TextUtils.isEmpty(response)) {

      // Without an activity id, result and itemId sit directly in body, and itemId is a single
      // string.
      if(TextUtils.isEmpty(activityId)) {
        try {
          JSONObject jsonObject = new JSONObject(response);
          cartResponse.header = CheckoutResponse.Header.parse(jsonObject);
          if (cartResponse.header.code == 0) {
            JSONObject body = jsonObject.optJSONObject("body");
            if (body != null) {
              cartResponse.isSuccess = body.optBoolean("result", false);
              cartResponse.itemId = body.optString("itemId");
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      } else {
        try {
          JSONObject jsonObject = new JSONObject(response);
          cartResponse.header = CheckoutResponse.Header.parse(jsonObject);
          if (cartResponse.header.code == 0) {
            JSONObject body = jsonObject.optJSONObject("body");
            if (body != null) {
              // With an activity id, the fields are one level deeper under body.result, and itemId
              // is an array.
              body = body.optJSONObject("result");
              if(body!=null) {
                cartResponse.isSuccess = body.optBoolean("result", false);
                JSONArray itemIds = body.optJSONArray("itemId");
                // Only the first id is kept: for itemId ["a","b"] the response holds "a", and an
                // empty array leaves itemId null.
                if (itemIds != null && itemIds.length() > 0) {
                  String id = itemIds.getString(0);
                  cartResponse.itemId = id;
                }
              }
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    return cartResponse;
  }

}
