/*
 * Parses an express JSON reply into the header and then, only when its code is 0, the name, serial
 * and a list of trace lines. Each trace entry becomes a Pair of its track text and the value
 * Util.getDate returns for its time string. The result is never null; empty or malformed input
 * leaves the defaults in place.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpressInfo {
    public CheckoutResponse.Header header = new CheckoutResponse.Header();
    public String express_name;
    public String express_sn;
    /**
     * Raw Pair type whose first is the track text and whose second is the Util.getDate result; it
     * starts empty and is only appended to.
     */
    public List<Pair> express_trace = new ArrayList<Pair>();

    public static ExpressInfo parse(String json) {
        ExpressInfo expressInfo = new ExpressInfo();

        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject root = new JSONObject(json);
                expressInfo.header = CheckoutResponse.Header.parse(root);
                if (expressInfo.header.code == 0) {
                    JSONObject body = root.optJSONObject("body");
                    if (body != null) {
                        expressInfo.express_name = body.optString("express_name");
                        expressInfo.express_sn = body.optString("express_sn");

                        JSONArray array = body.optJSONArray("express_trace");
                        if (array != null) {
                            int count = array.length();
                            for (int i = 0; i < count; i++) {
                                // getJSONObject throws when an element is not an object, which
                                // jumps to the catch and keeps the trace entries already added.
                                JSONObject object = array.getJSONObject(i);
                                Pair line = new Pair(object.optString("track"), Util.getDate(object.optString("time")));
                                expressInfo.express_trace.add(line);
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return expressInfo;
    }
}
