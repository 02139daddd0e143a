/*
 * Immutable holder of four region id strings, set once in the constructor and only read back
 * through getters. Nothing here checks them, so a null area or any other null field passes through
 * unchanged.
 */
package com.xiaomi.mitv.shop2.db.model;

/**
 * The JD region ids a user chose in place of an order address JD could not serve; the area is
 * null for three-level addresses.
 */
public class JDLocalAddressDAO {
    private final String province;
    private final String city;
    private final String district;
    /**
     * Fourth level; callers must test it for null before using it as a region id.
     */
    private final String area;

    public JDLocalAddressDAO(String province, String city, String district, String area) {
        this.province = province;
        this.city = city;
        this.district = district;
        this.area = area;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getArea() {
        return area;
    }
}
