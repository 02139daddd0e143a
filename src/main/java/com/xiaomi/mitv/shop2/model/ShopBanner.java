/*
 * Holds a shop banner's product, url, activity, media info, child flag and character.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopBanner {
    public String product;
    public String url;
    public String activity;
    public String media_info;
    public int has_child = 0;
    public String character;
}
