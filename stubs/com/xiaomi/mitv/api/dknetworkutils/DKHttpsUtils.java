// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.dknetworkutils.DKHttpsUtils (HTTP helper):
// a plain GET whose body is read as a JSON object; characters a URL can't hold (a query's JSON)
// are escaped on the way, as an HTTP client does.
package com.xiaomi.mitv.api.dknetworkutils;

import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

public class DKHttpsUtils {
    private static final String TAG = "DKHttpsUtils";

    /** GETs the URL; returns its JSON body, or null on any failure or a non-200 answer. */
    public static JSONObject doHttpGet(String url) {
        HttpURLConnection conn = null;
        try {
            URL u = new URL(url);
            conn = (HttpURLConnection) new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(),
                    u.getPath(), u.getQuery(), u.getRef()).toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(out.toString("UTF-8"));
        } catch (Exception e) {
            Log.e(TAG, "doHttpGet " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
