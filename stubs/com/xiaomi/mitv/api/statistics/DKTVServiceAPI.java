// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.statistics.DKTVServiceAPI (client of the
// TV statistics service). There is no such service off-device: the stand-in is ready at once and
// keeps every logged event in memory (and in the log), where a test can read it.
package com.xiaomi.mitv.api.statistics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DKTVServiceAPI {
    private static final String TAG = "DKTVServiceAPI";

    public interface onServiceReadyListener {
        void onSerivceReady();
    }

    /** One logged event: its id, two values and the extra text. */
    public static class Event {
        public final int event;
        public final int param0;
        public final int param1;
        public final String extra;

        Event(int event, int param0, int param1, String extra) {
            this.event = event;
            this.param0 = param0;
            this.param1 = param1;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return event + "," + param0 + "," + param1 + "," + extra;
        }
    }

    private static final List<Event> sEvents = new ArrayList<Event>();

    private final Context mContext;
    private boolean mReady;

    public DKTVServiceAPI(Context context) {
        mContext = context;
    }

    /** Connects to the (local) service; it is ready at once. */
    public void init() {
        mReady = true;
    }

    /** Calls the listener when the service is ready (at once if it already is). */
    public void setOnServicereadyListener(onServiceReadyListener listener) {
        if (mReady && listener != null) {
            listener.onSerivceReady();
        }
    }

    public void logEventEx(int event, int param0, int param1, String extra) {
        Event e = new Event(event, param0, param1, extra);
        Log.d(TAG, "logEventEx " + e);
        synchronized (sEvents) {
            sEvents.add(e);
        }
    }

    /** The events logged in this process so far, oldest first. */
    public static List<Event> getLoggedEvents() {
        synchronized (sEvents) {
            return new ArrayList<Event>(sEvents);
        }
    }
}
