/*
 * Parses a list of participation records from data.list into MiOneRecord objects. The product name
 * and image come from product_info, the status and progress counters from period_info. The
 * winner's nickname, join count and serial number come from winner. Each nested object is
 * optional, and when one is absent its fields keep MiOneRecord's defaults. mid is never filled
 * here.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneRecordList {
    public int code;
    public String desc;
    public String mid;
    public List<MiOneRecord> recordList = new ArrayList<MiOneRecord>();

    public static MiOneRecordList parse(String json) {
        MiOneRecordList ret = new MiOneRecordList();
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
                        MiOneRecord record = new MiOneRecord();
                        // This is the entry's own join count; winner_join_times below comes from
                        // the join_times key inside the winner object.
                        record.join_times = jRecord.optInt("join_times");
                        record.period_id = jRecord.optString("period_id");
                        record.product_id = jRecord.optString("product_id");
                        JSONObject product_info = jRecord.optJSONObject("product_info");
                        if (product_info != null) {
                            record.name = product_info.optString("product_name");
                            record.img = product_info.optString("product_img");
                        }
                        JSONObject period_info = jRecord.optJSONObject("period_info");
                        if (period_info != null) {
                            record.status = period_info.optInt("status");
                            record.cur_join_times = period_info.optInt("cur_join_times");
                            record.total_times = period_info.optInt("total_times");
                        }
                        // When winner is absent, nick_name and winner_no stay null and
                        // winner_join_times stays 0.
                        JSONObject winner = jRecord.optJSONObject("winner");
                        if (winner != null) {
                            record.nick_name = winner.optString("nick_name");
                            record.winner_join_times = winner.optInt("join_times");
                            record.winner_no = winner.optString("serial_no");
                        }
                        // Records are appended in server order, one per array element.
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
