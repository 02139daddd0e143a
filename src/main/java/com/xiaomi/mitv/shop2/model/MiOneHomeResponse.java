/*
 * Holds one set of MiOneHomeProduct entries together with a total count; it has no parser of its
 * own.
 */
package com.xiaomi.mitv.shop2.model;

public class MiOneHomeResponse {

    public MiOneHomeResponseData data;


    public static class MiOneHomeProduct{
        public String id;
        /**
         * 商品id
         */
        public String product_id;
        public String product_icon;
        /**
         * 商品名称
         */
        public String product_name;
        /**
         * 商品图片
         */
        public String product_img;
        /**
         * 商品描述
         */
        public String product_desc;
        /**
         * 商品期数id
         */
        public String period_id;
        public String address_type;
        /**
         * 添加时间
         */
        public long add_time;

        public String progress;

        public int NeedPeople;

        public int sort;
    }

    public static class MiOneHomeResponseData {
        public int total;
        public MiOneHomeProduct[] list;
    }

    public boolean checkResponse(){
        // Rejects a missing data or list, and a total smaller than the list length. For example,
        // total 5 with 3 items passes, total 2 with 3 items fails, and an empty list with total 0
        // passes.
        if(data == null || data.list == null || data.total < data.list.length){
            return false;
        }
        return true;
    }
}
