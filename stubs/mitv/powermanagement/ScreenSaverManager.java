// Stand-in for the TV framework's mitv.powermanagement.ScreenSaverManager (lets an app hold off the
// TV screen saver). Off-device there is no screen saver, so it only keeps the requested state.
package mitv.powermanagement;

import android.util.Log;

public class ScreenSaverManager {
    private static final String TAG = "ScreenSaverManager";
    private static ScreenSaverManager sInstance;

    private volatile boolean mEnabled = true;

    public static synchronized ScreenSaverManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScreenSaverManager();
        }
        return sInstance;
    }

    public void setScreenSaverEnabled(boolean enabled) {
        Log.d(TAG, "setScreenSaverEnabled " + enabled);
        mEnabled = enabled;
    }

    public boolean isScreenSaverEnabled() {
        return mEnabled;
    }
}
