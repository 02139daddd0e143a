/*
 * Holds the win records of a notice, each a nick name, an address and a product name.
 */
package com.xiaomi.mitv.shop2.model;

public class ZhenXinNoticeResponse {
    public WinRecord[] data;

    /**
     * True only when the array exists and holds at least one record.
     */
    public boolean checkResponse(){
        return data!=null && data.length>0;
    }

    public static class WinRecord{
        public String nick_name;
        public String addr;
        public String product_name;
    }
}
