// Internal class of the statistics SDK: a protocol
// handler that opens connections through the wrapped handler and logs each URL.
package com.xiaomi.mistatistic.sdk;

import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class StatsUrlStreamHandler extends URLStreamHandler {
    /**
     * This is the handler that actually opens connections; this class only logs in front of it.
     */
    private final URLStreamHandler mHandler;

    StatsUrlStreamHandler(URLStreamHandler handler) {
        mHandler = handler;
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        Log.d("URLStatsRecorder", "open " + u);
        // Rebuilding the URL from its text with mHandler makes that handler, not this one, open
        // and return the connection.
        return new URL(null, u.toExternalForm(), mHandler).openConnection();
    }
}
