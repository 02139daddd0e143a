/*
 * For each batch, decides whether to send, queue or drop. Without a permitted connection
 * (O2oStats.canCommit false), live requests go to CacheHelper and nothing is sent. With one,
 * cached requests are appended after the live ones and all of them travel in a single POST.
 */
package com.xiaomi.o2o.sdk;

import android.util.Log;

import com.xiaomi.o2o.sdk.tools.CacheHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends tracking requests to the tracker URL in one bulk POST: a JSON object {"requests":
 * ["?<query>", ...], "token_auth": appKey}. In cache mode the requests are the queued ones
 * (CacheHelper), removed from the queue once the tracker answered 200. Nothing is sent in dry-run
 * mode or when the network the configuration allows is not connected.
 */
public class TrackerBulkURLProcessor {
    private final O2oStats mO2oStats;
    private final int mTimeout;
    private final boolean mDryRun;
    private final boolean mFromCache;

    public TrackerBulkURLProcessor(O2oStats o2oStats, int timeoutSec, boolean dryRun, boolean fromCache) {
        mO2oStats = o2oStats;
        // Converts seconds to the milliseconds HttpURLConnection expects; for example, 5 becomes
        // 5000.
        mTimeout = timeoutSec * 1000;
        mDryRun = dryRun;
        mFromCache = fromCache;
    }

    /** Returns how many requests were sent. */
    public int processBulkURLs(URL apiUrl, List<String> urls, String appKey) {
        // A copy, so that appending cached entries does not change the caller's list.
        List<String> requests = new ArrayList<String>(urls);
        List<CacheHelper.Entry> cached = null;
        if (!O2oStats.canCommit()) {
            // Live requests are cached only outside cache mode. In cache mode the method returns
            // without touching the queue.
            if (!mFromCache) {
                // kept for a later dispatch
                for (String url : urls) {
                    CacheHelper.writeCache(url);
                }
            }
            return 0;
        }
        if (mFromCache) {
            cached = CacheHelper.readCache();
            for (CacheHelper.Entry e : cached) {
                requests.add(e.event);
            }
        }
        // An empty batch or a null URL returns 0, before any dry-run logging.
        if (requests.isEmpty() || apiUrl == null) {
            return 0;
        }
        if (mDryRun) {
            Log.i(O2oStats.LOGGER_PREFIX, "dry run, not sent: " + requests);
            return 0;
        }
        // On failure nothing is deleted, so cached rows stay queued for the next attempt.
        if (!send(apiUrl, requests, appKey)) {
            return 0;
        }
        // Only the rows read at the start are deleted. Rows written since then stay in the queue.
        if (cached != null) {
            CacheHelper.deleteCache(cached);
        }
        return requests.size();
    }

    private boolean send(URL apiUrl, List<String> requests, String appKey) {
        JSONObject body = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String r : requests) {
                // Each request gets exactly one leading "?"; for example, "a=1" becomes "?a=1".
                array.put(r.startsWith("?") ? r : "?" + r);
            }
            body.put("requests", array);
            if (appKey != null) {
                body.put("token_auth", appKey);
            }
        } catch (JSONException e) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) apiUrl.openConnection();
            conn.setConnectTimeout(mTimeout);
            conn.setReadTimeout(mTimeout);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // The stream is opened and closed only to finish the exchange; the response body is
            // ignored. getErrorStream may return null, hence the check.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                in.close();
            }
            Log.d(O2oStats.LOGGER_PREFIX, "sent " + requests.size() + " requests, status " + code);
            // Only 200 counts as sent. Any other status, such as 204 or a redirect, is treated as
            // a failure.
            return code == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(O2oStats.LOGGER_PREFIX, "cannot send to " + apiUrl + ": " + e);
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
