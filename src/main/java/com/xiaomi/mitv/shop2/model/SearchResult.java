/*
 * Holds the products found by a search and a separate set of recommended products.
 */
package com.xiaomi.mitv.shop2.model;

public class SearchResult {

    public ProductInfo[] products;
    public ProductInfo[] recommends;

}
