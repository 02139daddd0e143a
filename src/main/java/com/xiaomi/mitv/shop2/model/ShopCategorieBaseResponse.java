/*
 * Groups the shared category types: a filter (id and name) and a parent with banner and background
 * images plus their thumbnails.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopCategorieBaseResponse {
    public static class Filter {
        public int id;
        public String name;
    }

    public static class Parent {
        public String banner;//banner URL
        public String bg;//Image URL
        public String banner_thumb;
        public String bg_thumb;
    }
}
