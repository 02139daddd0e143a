/*
 * Gathers device and app identity into static fields and offers network and locale queries for the
 * running client. updateExtra fills the fields from the Context and must run before they are read.
 * Until then BUILD_SDK_VERSION is 0, so both isLaterThan checks return false and isNetworkMetered
 * takes its fallback path. Hashing goes through Coder, and network state comes from Utils.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * 当前客户端信息
 * 
 */
public class Client {
    /**
     * Holds 0 until updateExtra runs, and the version checks below compare against this cached
     * value.
     */
    public static int BUILD_SDK_VERSION;

    public static String MD5_IMEI;

    public static String PACKAGE;

    public static String VERSION;

    public static int VERSION_CODE;

    public static String SIGNATURE;

    /**
     * The steps run in sequence with no catch, so an exception in acquireIdentity leaves the app
     * and build fields unset.
     */
    public static void updateExtra(Context context) {
        acquireIdentity(context);
        acquireAppInfo(context);
        acquireBuildInfo(context);
    }

    private static void acquireBuildInfo(Context context) {
        BUILD_SDK_VERSION = Build.VERSION.SDK_INT;
    }

    private static void acquireIdentity(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String imei = tm.getDeviceId();
        // isEmpty covers both null and "", so a device with no ID stores "" rather than a hash.
        if (TextUtils.isEmpty(imei)) {
            MD5_IMEI = "";
        } else {
            MD5_IMEI = Coder.encodeMD5(imei);
        }
    }

    private static void acquireAppInfo(Context context) {
        PACKAGE = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(PACKAGE,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The NameNotFoundException above is swallowed, so a failed lookup leaves packageInfo null
        // and resets all three fields to ""/0.
        if (packageInfo == null) {
            VERSION = "";
            VERSION_CODE = 0;
            SIGNATURE = "";
        } else {
            VERSION = packageInfo.versionName;
            VERSION_CODE = packageInfo.versionCode;
            // Only the first signature is hashed, taking the MD5 of its character form.
            SIGNATURE = Coder.encodeMD5(String
                    .valueOf(packageInfo.signatures[0].toChars()));
        }
    }

    public static boolean isNetworkMetered(Context context) {
        // For example, a cached level of 16 or more uses Utils.isNetworkMetered. A lower level,
        // including 0 before updateExtra, treats any mobile connection as metered.
        return isLaterThanJellyBean() ? Utils.isNetworkMetered(context) : Utils
                .isMobileConnected(context);
    }

    public static int getNetworkType(Context context) {
        return Utils.getNetworkType(context);
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static boolean isLaterThanHoneycomb() {
        return BUILD_SDK_VERSION >= 11;
    }

    public static boolean isLaterThanJellyBean() {
        return BUILD_SDK_VERSION >= 16;
    }
}
