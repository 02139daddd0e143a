/*
 * Holds one product suite: its id, title, description, suite and product prices, and the products
 * it contains.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;

public class ProductSuite {
    public String commodity_id;
    public String title;
    public String description;
    public String mSuitePrice;
    public String mProductPrice;
    public ArrayList<ProductInfoEx> products;
}
