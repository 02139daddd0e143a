/*
 * Groups the products of one bundle under a title and commodity id, with bundle and market prices
 * and a selectable flag.
 */
package com.xiaomi.mitv.shop2.model;

import java.util.ArrayList;

public class Suite {
    public String title;
    public String commodity_id;
    public ArrayList<ProductInfoEx> products;

    public String mSuitePrice;
    public String mMarketPrice;
    public boolean mCanSelect;
}
