/*
 * Parses a share list where data is itself a JSON array, unlike the sibling parsers that read an
 * object there. Each element becomes a record, with its add_time split into a month label and a
 * two-digit day. The record also keeps the comment text, nickname and period id. Its image URLs
 * are passed through convertToSmallSize. A failed parse leaves code at -1 and records empty.
 */
package com.xiaomi.mitv.shop2.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiOneShareList {
    public static class MiOneShareListRecord {
        public String comment;
        public List<String> images = new ArrayList<String>();
        public String nick_name;
        public String period_id;
        /**
         * month and day are both display strings, not numbers.
         */
        public String month;
        public String day;
    }


    public int code = -1;
    public String desc;
    public List<MiOneShareListRecord> records = new ArrayList<MiOneShareListRecord>();

    public static MiOneShareList parse(String json) {
        MiOneShareList ret = new MiOneShareList();
        try {
            JSONObject root = new JSONObject(json);
            ret.code = root.optInt("code");
            ret.desc = root.optString("desc");
            JSONArray data_array = root.optJSONArray("data");
            if (data_array != null) {
                int len = data_array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jRecord = data_array.optJSONObject(i);
                    MiOneShareListRecord record = new MiOneShareListRecord();
                    long timestamp = jRecord.optLong("add_time");
                    Date date = new Date();
                    // add_time is taken as seconds and scaled to milliseconds; it is 0 when the
                    // key is absent.
                    date.setTime(timestamp * 1000);
                    // "M月" gives the month without a leading zero plus the month character, while
                    // "dd" pads the day, e.g. the fifth of March yields month "3月" and day "05".
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M月");
                    record.month = simpleDateFormat.format(date);
                    simpleDateFormat = new SimpleDateFormat("dd");
                    record.day = simpleDateFormat.format(date);
                    record.comment = jRecord.optString("comment");
                    record.nick_name = jRecord.optString("nick_name");
                    record.period_id = jRecord.optString("period_id");
                    JSONArray comment_images = jRecord.optJSONArray("comment_images");
                    if (comment_images != null) {
                        int len2 = comment_images.length();
                        for (int j = 0; j < len2; j++) {
                            // optString turns a non-string element into its text and a missing one
                            // into an empty string, which is still added.
                            String url = comment_images.optString(j);
                            url = convertToSmallSize(url);
                            record.images.add(url);
                        }
                    }
                    ret.records.add(record);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Appends thumbnail query parameters only to URLs with this prefix, e.g. a matching url
     * becomes url + "?thumb=1&h=500&w=500"; other URLs are returned unchanged.
     */
    private static String convertToSmallSize(String url) {
        if (url.startsWith("http://cdn.fds")) {
            return url + "?thumb=1&h=500&w=500";
        }
        return url;
    }
}
