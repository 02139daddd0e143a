// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient. There is no location
// service off-device: start() reports one result on the main thread, taken from the Java system
// property "baidu.location" ("latitude,longitude,province,city,district[,street[,streetNumber]]")
// as a network fix, or "no fix" (TypeCriteriaException) when the property is not set.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    public static final String PROPERTY = "baidu.location";

    private final Context mContext;
    private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption mOption = new LocationClientOption();
    private boolean mStarted;

    public LocationClient(Context context) {
        mContext = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    /**
     * Unlike the Baidu SDK, which keeps reporting a new fix every scan span when that span is 1000
     * ms or more, this stub ignores the option's scan span, mode and time-out. Each start() call
     * posts exactly one result.
     */
    public void start() {
        mStarted = true;
        final BDLocation location = locate();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStarted) {
                    return;
                }
                List<BDLocationListener> listeners;
                synchronized (mListeners) {
                    listeners = new ArrayList<BDLocationListener>(mListeners);
                }
                for (BDLocationListener l : listeners) {
                    l.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        mStarted = false;
    }

    public boolean isStarted() {
        return mStarted;
    }

    private BDLocation locate() {
        BDLocation location = new BDLocation();
        String value = System.getProperty(PROPERTY);
        if (value == null) {
            return location;
        }
        String[] f = value.split(",", -1);
        if (f.length < 5) {
            return location;
        }
        try {
            location.setLatitude(Double.parseDouble(f[0].trim()));
            location.setLongitude(Double.parseDouble(f[1].trim()));
        } catch (NumberFormatException e) {
            return location;
        }
        location.setLocType(BDLocation.TypeNetWorkLocation);
        if (mOption == null || mOption.mNeedAddress) {
            Address address = new Address();
            address.country = "中国";
            address.province = f[2];
            address.city = f[3];
            address.district = f[4];
            address.street = f.length > 5 ? f[5] : "";
            address.streetNumber = f.length > 6 ? f[6] : "";
            location.setAddress(address);
        }
        return location;
    }
}
