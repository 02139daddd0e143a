/*
 * Stateless helpers: a string-emptiness check, fen-to-yuan price text, and lookups on the system
 * ConnectivityManager.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.math.BigDecimal;

/**
 * Small helpers shared by the cashier: argument checks, price text and network state.
 */
public class Utils {
    /** The network type of Client.getNetworkType when there is no connection. */
    public static final int NETWORK_TYPE_NONE = -1;

    /** True only when every string is non-empty. */
    public static boolean checkStrings(String... strings) {
        // A null array fails, but an empty one passes, since it has no element to reject.
        if (strings == null) {
            return false;
        }
        for (String s : strings) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A price in fen as yuan text without trailing zeros: 1234 gives "12.34", 1200 gives "12",
     * 1250 gives "12.5".
     */
    public static String getSimplePrice(long fen) {
        // Moving the point divides by 100 exactly, with no rounding. Stripping can leave a
        // negative scale: 1000 fen gives 10.00, which strips to 1E+1 with scale -1, and
        // setScale(0) brings it back to 10 before printing.
        BigDecimal yuan = BigDecimal.valueOf(fen).movePointLeft(2).stripTrailingZeros();
        return yuan.scale() < 0 ? yuan.setScale(0).toPlainString() : yuan.toPlainString();
    }

    public static boolean isNetworkMetered(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service counts as not metered.
        return cm != null && cm.isActiveNetworkMetered();
    }

    public static boolean isMobileConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A connected network of any other type, such as Wi-Fi, gives false.
        return info != null && info.isConnected()
                && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /** The ConnectivityManager type of the active network, or NETWORK_TYPE_NONE. */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // An active network that is not connected counts as none, the same as no network at all.
        return info != null && info.isConnected() ? info.getType() : NETWORK_TYPE_NONE;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active. Both callers treat null as
        // offline.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
