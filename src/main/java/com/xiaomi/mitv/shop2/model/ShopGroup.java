/*
 * A named group of products, used as a category in the parent response.
 */
package com.xiaomi.mitv.shop2.model;

public class ShopGroup{
    public String name;
    public ProductInfo[] products;
}
