/*
 * Holds app-wide constants (intent actions, hosts, provider authority, package name) and lazily
 * caches two per-process values: a device identifier taken from the statistics SDK and a channel
 * string read from a bundled asset. Each getter computes its value only while its cached static is
 * null and returns the cached value afterwards.
 */
package com.xiaomi.mitv.shop2;

import android.content.Context;

import com.xiaomi.mistatistic.sdk.MiStatInterface;
import com.xiaomi.mitv.shop2.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AppConfig {
    public static final String XIAOMI_ACCOUNT_TYPE = "xxx";
    public static final String TEST_HOSTS = "shop-test.example";
    public static final String SERVER_HOST = "shop-api.example";

    public static final boolean ONLY_ANONYMOUS = false;

    public static final String ACTION_PUSH = "com.xiaomi.mitv.shop2.action.TVPUSH";
    public static final String ACTION_TEST = "com.xiaomi.mitv.shop2.action.TEST";
    public static final String ACTION_PRODUCTDETAILSHOW = "com.xiaomi.mitv.shop2.productdetailshow";
    public static final String ACTION_DETAIL_ACTIVITY = "xiaomi.mitv.shop2.action.DETAIL_ACTIVITY";

    public static final String MY_APPID = "YOUR_APP_ID";

    public static final String MY_APP_KEY = "YOUR_APP_KEY";

    public static final String AUTHORITY = "com.xiaomi.mitv.shop2.provider.MiShopProvider";

    public static final String PACKAGE_NAME = "com.xiaomi.mitv.shop2";

    private static String deviceId = null;
    private static String channel = null;

    /**
     * Keeps only the first 32 characters of the SDK's ID, and replaces an ID that is null or
     * shorter than 32 with a fixed fallback. For example, a 40-character ID is cut to its first
     * 32, while a 20-character one is discarded.
     */
    public static String getDeviceId(Context context) {
        if (deviceId == null) {
            String id = MiStatInterface.getDeviceID(context);
            if (id != null && id.length() >= 32) {
                deviceId = id.substring(0, 32);
            } else {
                deviceId = "d714344adb6e7a900fca114ef6be0684";
            }
        }
        return deviceId;
    }

    public static String getChannel(Context context) {
        if (channel == null) {
            channel = getChannelInner(context);
        }
        return channel;
    }

    /**
     * Returns the first line of the asset named channel. If opening or reading throws, the stack
     * trace is printed and "default" is returned instead. Reader and stream are both closed in
     * finally, whether or not the read succeeded.
     */
    private static String getChannelInner(Context context) {
        InputStream inputStream = null;
        BufferedReader reader = null;
        try {
            inputStream = context.getAssets().open("channel");
            reader = new BufferedReader(new InputStreamReader(inputStream));
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Util.closeQuietly(reader);
            Util.closeQuietly(inputStream);
        }

        return "default";
    }
}
