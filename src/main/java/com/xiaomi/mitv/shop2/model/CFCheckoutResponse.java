/*
 * Parses a checkout reply into the shared header and, when the header code is zero, the order
 * fields read from the nested body object. Empty input leaves the default header and null fields.
 * A JSON error stops the filling partway and is only logged.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CFCheckoutResponse {

  public CheckoutResponse.Header header = new CheckoutResponse.Header();

  public String body;

  public static CFCheckoutResponse parse(String response) {
    CFCheckoutResponse checkoutResponse = new CFCheckoutResponse();
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        checkoutResponse.header = CheckoutResponse.Header.parse(jsonObject);
        if (checkoutResponse.header.code == 0) {
          // If the header reports success but "body" is absent, getJSONObject throws a
          // JSONException, which the handler below catches, leaving the order fields null.
          JSONObject body = jsonObject.getJSONObject("body");
          // For a key missing from body, optString gives an empty string rather than null, so only
          // a failed parse leaves these fields null.
          checkoutResponse.body = body.optString("data");
          checkoutResponse.orderId = body.optString("oid");
          checkoutResponse.pay = body.optString("pay");
          checkoutResponse.amount = body.optString("amount");
          checkoutResponse.shipment = body.optString("shipment");
          checkoutResponse.productMoney = body.optString("productMoney");
          // The two QR payloads come from keys with different names: qr_code and code_url.
          checkoutResponse.alipayQR = body.optString("qr_code");
          checkoutResponse.weixinQR = body.optString("code_url");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return checkoutResponse;
  }

  public String orderId;

  public String pay;

  public String amount;

  public String shipment;

  public String productMoney;

  public String alipayQR;

  public String weixinQR;
}
