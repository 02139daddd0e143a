// Stand-in for the statistics SDK's com.xiaomi.mistatistic.sdk.MiStatInterface (analytics events,
// normally uploaded by the SDK). Nothing is uploaded: each event is written to the log and kept in
// memory, where a test can read it.
package com.xiaomi.mistatistic.sdk;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MiStatInterface {
    private static final String TAG = "MiStatInterface";

    public static final int UPLOAD_POLICY_REALTIME = 0;

    /** One recorded event: its kind ("count", "numeric", "page_start", "page_end"), category, key, value and parameters. */
    public static class Event {
        public final String kind;
        public final String category;
        public final String key;
        public final long value;
        public final Map<String, String> params;

        Event(String kind, String category, String key, long value, Map<String, String> params) {
            this.kind = kind;
            this.category = category;
            this.key = key;
            this.value = value;
            this.params = params;
        }

        @Override
        public String toString() {
            return kind + " " + category + "/" + key + " " + value + (params == null ? "" : " " + params);
        }
    }

    private static final List<Event> sEvents = new ArrayList<Event>();
    private static Context sContext;
    private static String sAppId;
    private static String sChannel;
    private static int sUploadPolicy;
    private static long sUploadInterval;
    private static boolean sCatchExceptions;
    private static String sCurrentPage;

    public static void initialize(Context context, String appId, String appKey, String channel) {
        sContext = context.getApplicationContext();
        sAppId = appId;
        sChannel = channel;
        Log.d(TAG, "initialize " + appId + " channel " + channel);
    }

    /**
     * The policy and interval are only stored and never read here. The real SDK uses them to
     * decide when it uploads.
     */
    public static void setUploadPolicy(int policy, long interval) {
        sUploadPolicy = policy;
        sUploadInterval = interval;
    }

    /**
     * The flag is only stored in this stub. The real SDK's enableExceptionCatcher(true) makes it
     * catch uncaught exceptions.
     */
    public static void enableExceptionCatcher(boolean enable) {
        sCatchExceptions = enable;
    }

    public static void recordCountEvent(String category, String key) {
        recordCountEvent(category, key, null);
    }

    public static void recordCountEvent(String category, String key, Map<String, String> params) {
        record(new Event("count", category, key, 1, params));
    }

    public static void recordNumericPropertyEvent(String category, String key, long value) {
        record(new Event("numeric", category, key, value, null));
    }

    public static void recordPageStart(Activity activity, String pageName) {
        sCurrentPage = pageName;
        record(new Event("page_start", "page", pageName, System.currentTimeMillis(), null));
    }

    public static void recordPageEnd() {
        record(new Event("page_end", "page", sCurrentPage, System.currentTimeMillis(), null));
        sCurrentPage = null;
    }

    /** The MD5 (32 hex characters) of the device's ANDROID_ID, or null when it has none. */
    public static String getDeviceID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(androidId.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static void record(Event event) {
        Log.d(TAG, event.toString());
        synchronized (sEvents) {
            sEvents.add(event);
        }
    }

    /** The events recorded in this process so far, oldest first. */
    public static List<Event> getRecordedEvents() {
        synchronized (sEvents) {
            return Collections.unmodifiableList(new ArrayList<Event>(sEvents));
        }
    }
}
