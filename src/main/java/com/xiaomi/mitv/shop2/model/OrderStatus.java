/*
 * Reads an order view reply into an OrderStatus that parse always builds first, so empty text,
 * broken JSON or a refused reply leave the defaults: not paid, ttl -1 and a fresh header.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment state read from an order view reply ({header, body}): body.isPayDone (bool) and
 * body.ttl (the moment the unpaid order expires, in epoch seconds).
 */
public class OrderStatus {
    public CheckoutResponse.Header header = new CheckoutResponse.Header();
    public boolean isPayDone = false;
    public long ttl = -1;

    /**
     * Never returns null.
     */
    public static OrderStatus parse(String text) {
        OrderStatus status = new OrderStatus();
        if (TextUtils.isEmpty(text)) {
            return status;
        }
        try {
            JSONObject root = new JSONObject(text);
            status.header = CheckoutResponse.Header.parse(root);
            JSONObject body = root.optJSONObject("body");
            // Body fields count only when the header code is 0; a refused reply that carries a
            // body still reads as unpaid with ttl -1.
            if (status.header.code == 0 && body != null) {
                status.isPayDone = body.optBoolean("isPayDone", false);
                status.ttl = body.optLong("ttl", -1);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return status;
    }
}
