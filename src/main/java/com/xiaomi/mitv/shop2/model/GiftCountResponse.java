/*
 * Parses a JSON object with new and total integer counts. Null input, malformed JSON, or a missing
 * or non-numeric value returns null rather than a partly filled response.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCountResponse {

    public int mNew;
    public int mTotal;

    public static GiftCountResponse parse(String data) {
        if(data == null) {
            return null;
        }

        GiftCountResponse response = new GiftCountResponse();
        try {
            JSONObject object = new JSONObject(data);
            response.mNew = object.getInt("new");
            response.mTotal = object.getInt("total");
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return response;
    }

}
