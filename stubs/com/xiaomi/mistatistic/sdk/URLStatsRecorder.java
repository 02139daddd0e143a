// Stand-in for the statistics SDK's com.xiaomi.mistatistic.sdk.URLStatsRecorder (records the
// duration of the app's HTTP requests). The real SDK installs a process-wide URLStreamHandlerFactory,
// which a JVM allows only once, so the stand-in only notes that recording was asked for.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;

public class URLStatsRecorder {
    /** The protocol handlers the recording wraps, by protocol. */
    static final Map<String, URLStreamHandler> a = new HashMap<String, URLStreamHandler>();

    private static boolean sEnabled;

    public static void enableAutoRecord() {
        sEnabled = true;
        Log.d("URLStatsRecorder", "enableAutoRecord");
    }

    public static boolean isAutoRecordEnabled() {
        return sEnabled;
    }
}
