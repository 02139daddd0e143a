// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.util.MILog (logging helper); writes to
// android.util.Log.
package com.xiaomi.mitv.api.util;

import android.util.Log;

public class MILog {
    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }
}
