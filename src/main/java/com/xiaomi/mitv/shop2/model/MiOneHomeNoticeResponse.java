/*
 * Holds a list of WinRecord entries under data; it has no parser of its own, and checkResponse
 * tells whether any records are present.
 */
package com.xiaomi.mitv.shop2.model;

public class MiOneHomeNoticeResponse {

    public MiOneHomeNoticeResponseData data;


    public static class WinRecord{
        public String from_now;
        public String nick_name;
        public String user_name;
        public String product_name;
        public String product_id;
        public long period_id;
        public String sid;
    }

    public static class MiOneHomeNoticeResponseData {
        public WinRecord[] list;
    }

    /**
     * False when data or its list is missing, or when the list is empty.
     */
    public boolean checkResponse(){
        if(data == null || data.list == null || data.list.length <= 0 ){
            return false;
        }
        return true;
    }
}
