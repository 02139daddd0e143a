/*
 * Holds the home page's banners plus its category and recommendation groups.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopHomeResponse {
    public ShopBanner[] banners;
    public ShopGroup[] categories, recommends;
}
