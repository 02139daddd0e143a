/*
 * Parses an order reply by reading the shared CheckoutResponse.Header first. The order id is then
 * taken from body only when the header code is 0. Empty input returns an order with a fresh header
 * and a null id.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {
    public String id;
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    public static Order parse(String json) {
        Order order = new Order();
        if (TextUtils.isEmpty(json)) {
            return order;
        }

        try {
            JSONObject root = new JSONObject(json);
            order.header = CheckoutResponse.Header.parse(root);
            if (order.header.code == 0) {
                if (root.has("body")) {
                    // has is checked first because getString throws when the key is missing.
                    order.id = root.getString("body");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return order;
    }
}
