/*
 * Parses one period's purchase detail. The top-level fields come from data. Each record_list entry
 * then becomes a MiOneRecordDetail holding a buy time and its non-empty serial numbers. A failed
 * parse leaves the defaults in place: has_reveal false, status 1 and both counters 0. productId,
 * status, cur_join_times and total_times are not read from the JSON here.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneRecordDetailList {
    /**
     * One purchase; buy_time stays the server's string and serial_no keeps the order of the JSON
     * array.
     */
    public static class MiOneRecordDetail {
        public String buy_time;
        public List<String> serial_no = new ArrayList<String>();
    }

    public int code;
    public String desc;

    public boolean has_reveal = false;
    public String lucky_no;
    public String periodId;
    public String productId;
    public String product_name;
    public String reveal_time;
    /**
     * Kept as a string even though it holds a count.
     */
    public String total_buy_times;

    public List<MiOneRecordDetail> recordDetails = new ArrayList<MiOneRecordDetail>();

    /**
     * The default 1 survives parsing because parse never assigns this field.
     */
    public int status = 1;
    public int cur_join_times = 0;
    public int total_times = 0;

    public static MiOneRecordDetailList parse(String json) {
        MiOneRecordDetailList ret = new MiOneRecordDetailList();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                // optBoolean gives false when the key is missing or its value is not a boolean or
                // the text "true".
                ret.has_reveal = data.optBoolean("has_reveal");
                ret.lucky_no = data.optString("lucky_no");
                ret.periodId = data.optString("period_id");
                ret.product_name = data.optString("product_name");
                ret.reveal_time = data.optString("reveal_time");
                ret.total_buy_times = data.optString("total_buy_times");

                JSONArray recordList = data.optJSONArray("record_list");
                if (recordList != null) {
                    int len = recordList.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jRecordDetail = recordList.optJSONObject(i);
                        MiOneRecordDetail recordDetail = new MiOneRecordDetail();
                        recordDetail.buy_time = jRecordDetail.optString("buy_time");
                        JSONArray serial_no_array = jRecordDetail.optJSONArray("serial_no");
                        int lenSerialNo = serial_no_array.length();
                        for (int j = 0; j < lenSerialNo; j++) {
                            String serial_no = serial_no_array.optString(j);
                            // Empty or missing entries are dropped, so this list can be shorter
                            // than the JSON array.
                            if (!TextUtils.isEmpty(serial_no)) {
                                recordDetail.serial_no.add(serial_no);
                            }
                        }
                        ret.recordDetails.add(recordDetail);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }
}
