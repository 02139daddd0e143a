/*
 * Parses a reply that carries an order id, amounts, two QR strings, a JD payment flag and a
 * matching list. The body fields are read only when the header code is 0. Every value except
 * jd_payment_enable is kept as a string, and the matching array is flattened into one
 * comma-separated string.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnonymousSubmitResponse {


    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public String qr;
    public String orderId;
    public String amount;
    public String productMoney;
    public String shipment;
    /**
     * Stays null unless the body has a non-empty matching array.
     */
    public String matching = null;
    public String weixinQr;
    public boolean jd_payment_enable = false;

    public static AnonymousSubmitResponse parse(String res) {

        AnonymousSubmitResponse result = new AnonymousSubmitResponse();

        if (TextUtils.isEmpty(res))
            return result;

        try {

            JSONObject jo = new JSONObject(res);

            result.header = CheckoutResponse.Header.parse(jo);

            if (result.header.code == 0) {

                // Here the body is read as a nested object, unlike the replies that parse a body
                // string again; a body that is not an object is skipped.
                JSONObject info = jo.optJSONObject("body");
                if (info != null) {

                    result.qr = info.optString("qr_code");
                    result.weixinQr = info.optString("weixin_native_qr_code");
                    result.orderId = info.optString("order_id");
                    result.amount = info.optString("amount");
                    result.productMoney = info.optString("productMoney");
                    result.shipment = info.optString("shipment");
                    result.jd_payment_enable = info.optBoolean("jd_payment_enable");
                    JSONArray matchs = info.optJSONArray("matching");
                    if (matchs != null && matchs.length() > 0) {
                        StringBuilder builder = new StringBuilder();
                        int len = matchs.length();
                        // Joins the entries with commas and no comma after the last, e.g.
                        // ["a","b","c"] gives "a,b,c".
                        for (int i = 0; i < len; ++i) {
                            String match = matchs.optString(i);
                            if (match != null) {
                                builder.append(match);
                                if (i != len - 1) {
                                    builder.append(",");
                                }
                            }
                        }
                        result.matching = builder.toString();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
