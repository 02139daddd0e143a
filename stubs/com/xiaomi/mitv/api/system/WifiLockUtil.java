// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.system.WifiLockUtil: holds one process-wide
// Wi-Fi lock while background work runs.
package com.xiaomi.mitv.api.system;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockUtil {
    private static WifiManager.WifiLock sLock;

    public static synchronized void acquireWifiLock(Context context) {
        if (sLock == null) {
            WifiManager wm = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            if (wm == null) {
                return;
            }
            sLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mitv_wifi_lock");
            sLock.setReferenceCounted(false);
        }
        sLock.acquire();
    }

    public static synchronized void releaseWifiLock(Context context) {
        if (sLock != null && sLock.isHeld()) {
            sLock.release();
        }
    }
}
