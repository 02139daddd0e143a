/*
 * Home page reply: a list of categories, each with a title, type, id, poster, total, products and
 * begin/expire times.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopHomePageResponse {
    public static class Category {
        public String title;
        public String type;
        public String id;
        public String poster;
        public int total;
        public ProductInfo[] products;
        public long begin;
        public long expire;
}

    public Category[] categories;
}
