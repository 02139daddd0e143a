/*
 * Holds a finance product's descriptive fields with its notice and protocol lists, and parses a
 * separate notice block from JSON.
 */
package com.xiaomi.mitv.shop2.model;

import com.xiaomi.mitv.shop2.network.JsonSerializer;

public class FinanceProduct {

    public int product_id;
    public String name;
    public String company;
    public String product_code;
    public String introduce;
    public String income;
    public String income_time;
    public String redeem_time;
    public int start_amount;
    public String notice_text;
    public String[] notice_list;
    public Protocol[] protocol_list;
    public int status;

    public static class Protocol {
        public String name;
        public String[] value;
        public String[] thumb;
    }

    public static class Notice {
        public String title;
        public String bg_color;
        public String font_color;
        public NoticeLine[] lines;
    }

    public static class NoticeLine {
        public String td;
        public String tr;
    }

    /**
     * Deserializes the string as a Notice through JsonSerializer; any exception is swallowed and
     * null returned, so null covers bad input as well as no data.
     */
    public static Notice parseNotice(String string) {
        try {
            return JsonSerializer.getInstance().deserialize(string, Notice.class);
        } catch (Exception e) {
        }
        return null;
    }
}
