/*
 * Turns a JSON reply string into one flat detail object by copying fields out of the nested data
 * object and its period_info, product_info and lottery_info children. Parsing never throws. A
 * malformed string or a missing section just leaves the matching fields at their defaults. Callers
 * can check code, which stays -1 only when the root string itself cannot be parsed. getProgress
 * then derives a whole-number percentage from the two join counters filled in here.
 */
package com.xiaomi.mitv.shop2.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MiOneProductDetail {
    /**
     * Starts at -1 so a failed parse can be told apart; optInt overwrites it with 0 when the root
     * parses but the key is absent.
     */
    public int code = -1;
    public String desc;
    public String period_id;
    public int period_status;
    public String product_id;
    public int total_times;
    public int cur_join_times;
    public int price_buymax;
    public String start_time;
    public String lottery_timestamp;
    public String address_type;
    public String product_desc;
    public String product_name;
    public String product_img;
    public String lucky_code;

    public static MiOneProductDetail parse(String json) {
        MiOneProductDetail ret = new MiOneProductDetail();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                ret.period_id = data.optString("period_id");
                ret.period_status = data.optInt("period_status");
                ret.product_id = data.optString("product_id");
                JSONObject period_info = data.optJSONObject("period_info");
                if (period_info != null) {
                    ret.total_times = period_info.optInt("total_times");
                    ret.cur_join_times = period_info.optInt("cur_join_times");
                    ret.price_buymax = period_info.optInt("price_buymax");
                    ret.start_time = period_info.optString("start_time");
                }

                JSONObject product_info = data.optJSONObject("product_info");
                if (product_info != null) {
                    ret.address_type = product_info.optString("address_type");
                    ret.product_desc = product_info.optString("product_desc");
                    ret.product_name = product_info.optString("product_name");
                    ret.product_img = product_info.optString("product_img");
                }

                JSONObject lottery_info = data.optJSONObject("lottery_info");
                if (lottery_info != null) {
                    String lottery_timestamp_str = lottery_info.optString("lottery_timestamp");
                    // Long.parseLong throws NumberFormatException when lottery_timestamp is
                    // missing (optString gives "") or not numeric; lottery_timestamp then stays null.
                    try {
                        long lottery_timestamp = Long.parseLong(lottery_timestamp_str);
                        // The parsed number is divided by 1000 and stored as text, e.g.
                        // 1500000000123 becomes "1500000000"; integer division drops the
                        // remainder.
                        ret.lottery_timestamp = String.valueOf(lottery_timestamp / 1000);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    ret.lucky_code = lottery_info.optString("lucky_code");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public int getProgress() {
        // Multiplies before dividing so integer division keeps precision: 37 of 120 joins gives
        // 3700 / 120 = 30. total_times must be non-zero, otherwise ArithmeticException is thrown,
        // and cur_join_times * 100 has to fit in an int.
        return (cur_join_times * 100) / total_times;
    }
}
