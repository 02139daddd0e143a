/*
 * Runs one-shot location lookups through the Baidu location SDK and caches the resolved address in
 * app preferences. The single INSTANCE holds the LocationClient and its listener: init creates
 * them once, and start applies options and starts the client only when the stored timestamp check
 * allows it. The listener saves the result and calls stop, which sets the client to null, so init
 * must run again before any later start that passes the check. getBaiduLocation reads the cached
 * JSON back into a SimpleAddress.
 */
package com.xiaomi.mitv.shop2.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.location.Address;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.xiaomi.mitv.shop2.model.MyPreferenceManager;
import com.xiaomi.mitv.shop2.model.SimpleAddress;

import org.json.JSONException;
import org.json.JSONObject;

public enum BaiduLocationManager {
    INSTANCE;

    /**
     * Null until init and again after stop; start uses it without a null check.
     */
    public LocationClient mLocationClient;
    public MyLocationListener mMyLocationListener;

    /**
     * Calls made while a client exists do nothing, so the listener is registered only once per
     * client.
     */
    public synchronized void init(Context context) {
        if (mLocationClient == null) {
            mLocationClient = new LocationClient(context);
            mMyLocationListener = new MyLocationListener();
            mLocationClient.registerLocationListener(mMyLocationListener);
        }
    }

    /**
     * The stat event counts each attempt that passes the time check, before any result is known.
     */
    public synchronized void start() {
        if (needGetLocation()) {
            MyMiStatInterface.recordCountEvent("BAIDU_ADDRESS_STAT", "BAIDU_ADDRESS_START");
            initLocation();

            mLocationClient.start();
        }
    }

    private boolean needGetLocation() {
        return MyPreferenceManager.INSTANCE.checkTime(Config.BAIDU_ADDRESS_TIMESTAMP);
    }

    /**
     * Does nothing unless the client is running; after stopping it drops the client, so the next
     * start needs a new init.
     */
    public void stop() {
        if (mLocationClient != null && mLocationClient.isStarted()) {
            mLocationClient.stop();
            mLocationClient = null;
        }
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//可选，设置定位模式
        // A span of 0 together with the stop() call in the listener gives one callback per start.
        option.setScanSpan(0);//可选，设置发起定位请求的间隔，int类型，单位ms
        option.setIsNeedAddress(true);//可选，设置是否需要地址信息，默认不需要
        option.setIgnoreKillProcess(false);//stop时杀死定位进程
        // 60 * 1000 = 60000 ms, one minute.
        option.setTimeOut(60 * 1000);//设置超时时间，单位ms
        mLocationClient.setLocOption(option);
    }

    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            Log.i(TAG, "MyLocationListener, onReceiveLocation: " + bdLocation);
            if (bdLocation != null) {
                // Every non-null result except type 63 records the time, closing the check in
                // needGetLocation; a type-63 result leaves it open, so the next start tries again.
                if (bdLocation.getLocType() != 63) {
                    MyPreferenceManager.INSTANCE.setTime(Config.BAIDU_ADDRESS_TIMESTAMP);
                }
                // Only network-type results that carry an address are cached; other types may
                // still update the timestamp but leave the earlier cached address in place.
                if (bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    Address address = bdLocation.getAddress();
                    if (address != null) {
                        Log.i(TAG, String.format("country:%s province:%s city:%s district:%s street:%s streetNumber:%s",
                                address.country, address.province, address.city, address.district, address.street, address.streetNumber));
                        MyMiStatInterface.recordCountEvent("BAIDU_ADDRESS_STAT", "BAIDU_ADDRESS_SUCCESS");
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("province", address.province);
                            jsonObject.put("city", address.city);
                            jsonObject.put("district", address.district);
                            jsonObject.put("street", address.street);
                            jsonObject.put("streetNumber", address.streetNumber);
                            jsonObject.put("longitude", bdLocation.getLongitude());
                            jsonObject.put("latitude", bdLocation.getLatitude());
                            // The field names written here are exactly the ones getBaiduLocation
                            // reads back.
                            MyPreferenceManager.INSTANCE.putString(Config.BAIDU_ADDRESS, jsonObject.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs for every callback, a null location included, so the client is always released.
            stop();
        }
    }

    private static final String TAG = "BaiduLocationManager";

    /**
     * Returns null when nothing is cached, the JSON cannot be parsed, or isValid rejects it; a
     * missing field reads as "" from optString and as NaN from optDouble.
     */
    public synchronized SimpleAddress getBaiduLocation() {
        String info = MyPreferenceManager.INSTANCE.getString(Config.BAIDU_ADDRESS, "");
        if (!TextUtils.isEmpty(info)) {
            try {
                JSONObject jsonObject = new JSONObject(info);
                SimpleAddress address = new SimpleAddress();
                address.province = jsonObject.optString("province");
                address.city = jsonObject.optString("city");
                address.district = jsonObject.optString("district");
                address.street = jsonObject.optString("street");
                address.streetNumber = jsonObject.optString("streetNumber");
                address.longitude = jsonObject.optDouble("longitude");
                address.latitude = jsonObject.optDouble("latitude");
                if (address.isValid()) {
                    return address;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
