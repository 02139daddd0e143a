/*
 * Reads a JSON reply into one of three states. USER_STATE_AUTH needs response_code "00000" and
 * status NORMAL. response_code "50800" gives USER_STATE_NOT_AUTH. Any other reply, or JSON that
 * fails to parse, leaves USER_STATE_ERROR.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 查询是否用户是否签约
 * 
 */
public class AlipayQueryStateResponsse {

    public static final int USER_STATE_AUTH = 0;

    public static final int USER_STATE_NOT_AUTH = 1;

    public static final int USER_STATE_ERROR = 2;

    private String response_code;
    private String status;
    private String target_id;
    /**
     * ERROR by default, so a reply that matches neither rule is never reported as authorised.
     */
    private int state = USER_STATE_ERROR;

    public AlipayQueryStateResponsse(String res) {

        try {

            JSONObject jo = new JSONObject(res);

            response_code = jo.optString("response_code");
            status = jo.optString("status");
            target_id = jo.optString("target_id");

            // response_code "00000" with any other status goes to the else branch and, not being
            // "50800", stays ERROR.
            if ("00000".equalsIgnoreCase(response_code) && "NORMAL".equalsIgnoreCase(status)) {

                state = USER_STATE_AUTH;
            } else if ("50800".equalsIgnoreCase(response_code)) {

                state = USER_STATE_NOT_AUTH;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getQueryState() {

        return state;
    }

    public String getName() {

        return "";
    }

    public String getTargetId() {

        return target_id;
    }
}
