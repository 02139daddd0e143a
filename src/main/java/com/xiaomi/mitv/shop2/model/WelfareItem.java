/*
 * Plain holder for one welfare entry's name, category and expiry date, all kept as strings.
 */
package com.xiaomi.mitv.shop2.model;

public class WelfareItem {
    public String mName;
    public String mCategory;
    public String mExpDate;
}
