// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation (one location result).
package com.baidu.location;

public class BDLocation {
    /** A fix found through the network, with an address when one was asked for. */
    public static final int TypeNetWorkLocation = 161;
    /** No fix could be found. */
    public static final int TypeCriteriaException = 62;
    /** The network failed. */
    public static final int TypeNetWorkException = 63;

    private int mLocType = TypeCriteriaException;
    private double mLatitude = Double.MIN_VALUE;
    private double mLongitude = Double.MIN_VALUE;
    private Address mAddress;

    public int getLocType() {
        return mLocType;
    }

    public void setLocType(int type) {
        mLocType = type;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public Address getAddress() {
        return mAddress;
    }

    public void setAddress(Address address) {
        mAddress = address;
    }

    @Override
    public String toString() {
        return "BDLocation[type=" + mLocType + ", lat=" + mLatitude + ", lng=" + mLongitude + "]";
    }
}
