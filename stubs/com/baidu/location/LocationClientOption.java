// Stand-in for the Baidu location SDK's com.baidu.location.LocationClientOption (request options).
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mMode = LocationMode.Hight_Accuracy;
    int mScanSpan;
    boolean mNeedAddress;
    boolean mIgnoreKillProcess = true;
    int mTimeOut;

    public void setLocationMode(LocationMode mode) {
        mMode = mode;
    }

    public void setScanSpan(int span) {
        mScanSpan = span;
    }

    public void setIsNeedAddress(boolean need) {
        mNeedAddress = need;
    }

    public void setIgnoreKillProcess(boolean ignore) {
        mIgnoreKillProcess = ignore;
    }

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }
}
