/*
 * Parses a period join list reply into PeriodJoinListRecord entries plus the top-level code and
 * desc. Each record's IP address is masked down to its first and last parts before it is stored.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOnePeriodJoinList {

    public static class PeriodJoinListRecord {
        public String add_time;
        public String join_num;
        /**
         * Filled from the reply's nick_name key.
         */
        public String uid;
        public String icon;
        public String city_name;
        public String sid;
        public String ip;
    }

    public List<PeriodJoinListRecord> recordList = new ArrayList<PeriodJoinListRecord>();

    /**
     * parse never sets this field.
     */
    public String startDate;

    public int code;
    public String desc;

    public static MiOnePeriodJoinList parse(String jsonString) {
        MiOnePeriodJoinList response = new MiOnePeriodJoinList();

        try {
            JSONObject object = new JSONObject(jsonString);
            response.code = object.optInt("code");
            response.desc = object.optString("desc");

            // Without data or its list, recordList stays empty while code and desc are still set.
            JSONObject result = object.optJSONObject("data");
            if (result != null) {
                JSONArray data = result.optJSONArray("list");
                if (data != null) {
                    int length = data.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject joinListObject = data.optJSONObject(i);
                        PeriodJoinListRecord record = new PeriodJoinListRecord();
                        record.add_time = joinListObject.optString("add_time");
                        record.icon = joinListObject.optString("icon");
                        record.join_num = joinListObject.optString("join_num");
                        record.uid = joinListObject.optString("nick_name");
                        record.city_name = joinListObject.optString("city_name");
                        record.sid = joinListObject.optString("sid");
                        // Stores only the masked form from formatIp, never the raw address.
                        record.ip = formatIp(joinListObject.optString("ip"));
                        response.recordList.add(record);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return response;
    }

    private static String formatIp(String ip){
        String formatedIp = "";
        if(TextUtils.isEmpty(ip)){
            return formatedIp;
        }
        // split takes a regex, so the dot is escaped; unescaped, it would match every character.
        String[] ipArray = ip.split("\\.");
        if(ipArray.length != 4) {
            return formatedIp;
        }
        formatedIp = ipArray[0] + ".*.*." + ipArray[3];
        return formatedIp;
    }
}
