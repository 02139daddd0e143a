/*
 * Reads only the shared header from a cancel-order reply. There is no emptiness check, so an empty
 * or unparsable string is caught as a JSONException and the default header remains.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelOrderResponse {

  public CheckoutResponse.Header header = new CheckoutResponse.Header();

  public static CancelOrderResponse parse(String response) {
    CancelOrderResponse checkoutResponse = new CancelOrderResponse();
    try {
      JSONObject jsonObject = new JSONObject(response);
      checkoutResponse.header = CheckoutResponse.Header.parse(jsonObject);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return checkoutResponse;
  }
}
