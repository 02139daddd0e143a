/*
 * A simple postal address with contact fields and coordinates, which can be checked for required
 * parts and converted into an Address.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

public class SimpleAddress {
    public String province = "";
    public String city = "";
    public String district = "";
    public String street = "";
    public String streetNumber = "";
    public String consignee = "";
    public String tel = "";
    public double latitude;
    public double longitude;
    public boolean fromBindingAccount = false;
    public Region[] match;
    /**
     * Requires non-empty province, city and street; district, street number, consignee and phone
     * are not checked.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(province) && !TextUtils.isEmpty(province) && !TextUtils.isEmpty(city) && !TextUtils.isEmpty(street);
    }
    public String getStreetStr() {
        return street;
    }

    /**
     * Copies only province, city, district and street; street number, consignee, phone and
     * coordinates are not carried over.
     */
    public Address toAddress() {
        Address ret = new Address();
        ret.province_name = province;
        ret.city_name = city;
        ret.district_name = district;
        ret.address = street;
        return ret;
    }
}
