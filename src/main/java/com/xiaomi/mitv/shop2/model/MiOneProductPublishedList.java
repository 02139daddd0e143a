/*
 * Parses a JSON reply into a list of records, one per element of data.published_list. Each record
 * copies its string fields and turns the publish_time epoch value into a short month-day label. If
 * the string cannot be parsed, code stays 0 and the list stays empty.
 */
package com.xiaomi.mitv.shop2.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneProductPublishedList {
    /**
     * One published entry; every field is kept as a string, including join_num, and publish_time
     * holds the formatted label rather than the raw number.
     */
    public static class ProductPublishedListRecord {
        public String city_name;
        public String join_num;
        public String nick_name;
        public String period_id;
        public String publish_time;
        public String serial_no;
        public String uid;
        public String user_avatar;
        public String sid;
    }


    public int code;
    public String desc;
    /**
     * Created eagerly so callers can iterate it even after a failed parse.
     */
    public List<ProductPublishedListRecord> recordList = new ArrayList<ProductPublishedListRecord>();

    public static MiOneProductPublishedList parse(String json) {
        MiOneProductPublishedList ret = new MiOneProductPublishedList();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONObject data = root.optJSONObject("data");
            if (data != null) {
                JSONArray publishedArray = data.optJSONArray("published_list");
                if (publishedArray != null) {
                    int length = publishedArray.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject jRecord = publishedArray.optJSONObject(i);
                        ProductPublishedListRecord record = new ProductPublishedListRecord();
                        record.city_name = jRecord.optString("city_name");
                        record.join_num = jRecord.optString("join_num");
                        record.nick_name = jRecord.optString("nick_name");
                        record.period_id = jRecord.optString("period_id");
                        record.serial_no = jRecord.optString("serial_no");
                        record.uid = jRecord.optString("nick_name");
                        record.user_avatar = jRecord.optString("user_avatar");
                        // optLong yields 0 when the key is absent, which formats as the epoch
                        // date.
                        long timestamp = jRecord.optLong("publish_time");
                        Date date = new Date();
                        // The value is treated as seconds and scaled to milliseconds for Date,
                        // e.g. 1500000000 becomes 1500000000000.
                        date.setTime(timestamp * 1000);
                        // The pattern gives month and day without leading zeros, each followed by
                        // its Chinese character, in the device's default time zone; a new
                        // formatter is built for every record.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M月d日");
                        record.publish_time = simpleDateFormat.format(date);
                        record.sid = jRecord.optString("sid");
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
