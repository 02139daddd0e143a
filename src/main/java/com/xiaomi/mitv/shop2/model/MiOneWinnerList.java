/*
 * Parses data.list into WinnerListRecord entries, taking product details from product_info and
 * order details from order_info. Either nested object may be missing, in which case its fields
 * stay at their defaults. canClick lets callers decide from an order status whether an entry
 * responds to a click. mid is not filled here.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneWinnerList {
    /**
     * join_times is filled from the join_user_num key, not from a join_times key.
     */
    public static class WinnerListRecord {
        public int join_times;
        public String period_id;
        public String lottery_time;
        public String luck_no;
        public String product_id;
        public String name;
        public String img;
        public String address_type;

        public int order_status;
        public String order_desc;
        public String order_id;
        public String mobile;

        /**
         * Takes the status as an argument instead of reading order_status: 0 and 5 return false,
         * any other value, e.g. 1 or 3, returns true. A record without order_info keeps
         * order_status 0 and so counts as not clickable.
         */
        public static boolean canClick(int status) {
            return status != 0 && status != 5;
        }
    }


    public int code;
    public String desc;
    public String mid;
    public List<WinnerListRecord> recordList = new ArrayList<WinnerListRecord>();

    public static MiOneWinnerList parse(String json) {
        MiOneWinnerList ret = new MiOneWinnerList();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONArray list = data.optJSONArray("list");
                if (list != null) {
                    int len = list.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jRecord = list.optJSONObject(i);
                        WinnerListRecord record = new WinnerListRecord();
                        record.join_times = jRecord.optInt("join_user_num");
                        record.period_id = jRecord.optString("period_id");
                        record.lottery_time = jRecord.optString("lottery_time");
                        record.luck_no = jRecord.optString("luck_no");
                        record.product_id = jRecord.optString("product_id");
                        JSONObject product_info = jRecord.optJSONObject("product_info");
                        if (product_info != null) {
                            record.name = product_info.optString("product_name");
                            record.img = product_info.optString("product_img");
                            record.address_type = product_info.optString("address_type");
                        }

                        JSONObject order_info = jRecord.optJSONObject("order_info");
                        if (order_info != null) {
                            record.order_status = order_info.optInt("order_status");
                            record.order_desc = order_info.optString("order_desc");
                            record.order_id = order_info.optString("order_id");
                            record.mobile = order_info.optString("mobile");
                        }
                        ret.recordList.add(record);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
