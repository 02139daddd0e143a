/*
 * Parses an account log reply into consume and recharge record lists, together with the user's
 * name, avatar, balance and register flag and the top-level code and desc. Both lists are read
 * with the same field mapping into PayLogRecord. Every part under data is optional and keeps its
 * default when absent.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOnePayLogList {
    public List<PayLogRecord> consumeList = new ArrayList<PayLogRecord>();
    public List<PayLogRecord> rechargeList = new ArrayList<PayLogRecord>();
    public String user_name;
    public String avatar;

    public String balance;
    /**
     * Stays false when data is missing or has no register key.
     */
    public boolean register = false;

    public String desc;
    /**
     * Left at 0 when the string cannot be parsed, which is also the value optInt gives for a
     * missing key.
     */
    public int code;

    public static class PayLogRecord{

        public String order_id;
        public String pay;
        public String add_time;
        public String name;
        public String status;

    }

    /**
     * A JSONException part way through is printed, and whatever fields and records were set before
     * it are kept.
     */
    public static MiOnePayLogList parse(String jsonString){

        MiOnePayLogList response = new MiOnePayLogList();

        try {
            JSONObject object = new JSONObject(jsonString);
            response.code = object.optInt("code");
            response.desc = object.optString("desc");

            JSONObject result = object.optJSONObject("data");
            if(result != null){
                // consume_list and recharge_list are each optional; a missing one leaves its list
                // empty.
                JSONArray data = result.optJSONArray("consume_list");
                if(data != null){
                    int length = data.length();
                    for(int i = 0 ; i < length ; i++){
                        JSONObject oneResult = data.optJSONObject(i);
                        PayLogRecord record = new PayLogRecord();
                        record.add_time = oneResult.optString("add_time");
                        record.name = oneResult.optString("name");
                        record.order_id = oneResult.optString("order_id");
                        record.pay = oneResult.optString("pay");
                        record.status = oneResult.optString("status");
                        response.consumeList.add(record);
                    }
                }
                // Reuses the same variable for the second array; each list fills only its own
                // target.
                data = result.optJSONArray("recharge_list");
                if(data != null){
                    int length = data.length();
                    for(int i = 0 ; i < length ; i++){
                        JSONObject oneResult = data.optJSONObject(i);
                        PayLogRecord record = new PayLogRecord();
                        record.add_time = oneResult.optString("add_time");
                        record.name = oneResult.optString("name");
                        record.order_id = oneResult.optString("order_id");
                        record.pay = oneResult.optString("pay");
                        record.status = oneResult.optString("status");
                        response.rechargeList.add(record);
                    }
                }

                // Without user_info, avatar and user_name stay null.
                JSONObject userInfo = result.optJSONObject("user_info");
                if(userInfo != null){
                    response.avatar = userInfo.optString("avatar");
                    response.user_name = userInfo.optString("user_name");
                }

                // register and balance are read from data itself, not from user_info.
                response.register = result.optBoolean("register");
                response.balance = result.optString("balance");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }
}
