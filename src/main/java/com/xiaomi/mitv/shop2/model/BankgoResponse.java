/*
 * Turns a raw JSON reply into the shared header plus a body string, and counts a payment as
 * successful only when the header code is zero.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class BankgoResponse {
  public CheckoutResponse.Header header = new CheckoutResponse.Header();
  public String body;

  public boolean isPaySuccess() {
    return header.code == 0;
  }

  public String getErrorMessage() {
    return header.desc;
  }

  public static BankgoResponse parse(String response){
    BankgoResponse bankgoResponse = new BankgoResponse();
    if (!TextUtils.isEmpty(response)) {
      try {
        JSONObject jsonObject = new JSONObject(response);
        bankgoResponse.header = CheckoutResponse.Header.parse(jsonObject);
        // The body is read only on success; otherwise it stays null and only the header carries
        // the result.
        if (bankgoResponse.header.code == 0) {
          String body = jsonObject.optString("body");
          if (body != null) {
            // Removes every backslash, so an escaped value such as a\/b becomes a/b.
            body = body.replace("\\", "");
            bankgoResponse.body = body;
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return bankgoResponse;
  }
}
