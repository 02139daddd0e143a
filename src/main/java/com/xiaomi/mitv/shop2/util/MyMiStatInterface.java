/*
 * Forwards statistics calls to MiStatInterface. Count events get an extra "Plan" parameter from
 * getPlan; page and numeric events pass through unchanged.
 */
package com.xiaomi.mitv.shop2.util;

import android.app.Activity;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

import java.util.HashMap;
import java.util.Map;

public class MyMiStatInterface {
    private static String plan = null;

    /**
     * A non-null params map is changed in place: the caller's map gains, or has overwritten, its
     * "Plan" entry.
     */
    public static void recordCountEvent(String category, String event,
                                        Map params) {
        if (params == null) {
            params = new HashMap<String, String>();
        }
        params.put("Plan", getPlan());
        MiStatInterface.recordCountEvent(category, event, params);
    }

    public static void recordCountEvent(String category, String event) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Plan", getPlan());
        MiStatInterface.recordCountEvent(category, event, params);
    }

    public static void recordPageStart(Activity activity, String name) {
        MiStatInterface.recordPageStart(activity, name);
    }

    public static void recordPageEnd() {
        MiStatInterface.recordPageEnd();
    }

    public static void recordNumericPropertyEvent(String category,
                                                  String event, long value) {
        MiStatInterface.recordNumericPropertyEvent(category, event, value);
    }

    /**
     * Splits devices by the first character of a 32-character device ID: "0" to "7" give "A" and
     * anything else gives "B", so an ID starting with "9" gives "B". A null ID or one of another
     * length returns "C" without caching it, so the ID is read again on the next call. Only "A"
     * and "B" are kept in plan.
     */
    public static String getPlan() {
        if (plan == null) {
            String tvid = mitv.os.System.getDeviceID();
            if (tvid == null || tvid.length() != 32) {
                return "C";
            }
            String firstChar = tvid.substring(0, 1);
            String list = new String("01234567");
            if (list.contains(firstChar))
                plan = "A";
            else
                plan = "B";
        }
        return plan;
    }
}
