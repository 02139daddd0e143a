/*
 * Sends one report to a tracking server. The caller's values become a Base64 JSON string, which is
 * merged with device fields into a sorted map, signed, and posted through SimpleRequest.getAsMap.
 * getDeviceData and getBytes feed both report and getChecksumValue. The signature depends on the
 * TreeMap's key order, so every field except the signature must be in the map before
 * getChecksumValue runs. The method returns true only when the server answers with an "ok" status.
 */
package com.xiaomi.accountsdk.utils;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class MiuiLiveReport {
    private static final String TAG = "MiuiLiveReport";

    private static final String PARAM_TYPE = "t";
    private static final String PARAM_VALUE = "value";
    private static final String PARAM_SIGNATURE = "s";

    private static final String SALT = "SALT_PLACEHOLDER";
    private static final String ENC = "utf-8";

    private static final String SERVER_URL = System.getProperty("livereport.url", "http://tracking.example/tracks");
    private static final String RESULT_OK = "ok";

    /**
     * A null type or null values is a caller error and throws. An empty map is only logged, and
     * the method returns false without any network call.
     */
    public static boolean report(Context ctx, String type, Map<String, String> values) {
        if (type == null) {
            throw new IllegalArgumentException("type is not nullable");
        }
        if (values == null) {
            throw new IllegalArgumentException("values is not nullable");
        }
        if (values.isEmpty()) {
            android.util.Log.w(TAG, "value is empty, live report aborted");
            return false;
        }
        boolean success = false;

        JSONObject json = new JSONObject(values);
        // The values are sent as UTF-8 JSON in Base64 without line breaks, so the single "value"
        // field carries the whole map.
        String liveData = Base64.encodeToString(getBytes(json.toString()), Base64.NO_WRAP);
        TreeMap<String, String> postData = new TreeMap<String, String>();
        postData.putAll(getDeviceData(ctx));
        postData.put(PARAM_TYPE, type);
        postData.put(PARAM_VALUE, liveData);
        // The checksum is taken before "s" is added, so it covers the device fields, "t" and
        // "value" but never itself.
        postData.put(PARAM_SIGNATURE, getChecksumValue(postData));

        SimpleRequest.MapContent response = null;
        try {
            response = SimpleRequest.getAsMap(SERVER_URL, postData, null, true);
        }
        catch (IOException e) {
            android.util.Log.e(TAG, "IO Exception when sending stats data, type: " + type);
        }
        catch (AccessDeniedException e) {
            android.util.Log.e(TAG, "access denied when sending stats data, type: " + type);
        }
        catch (AuthenticationFailureException e) {
            android.util.Log.e(TAG, "auth failed when sending stats data, type: " + type);
        }
        android.util.Log.v(TAG, "get response from server: " + response);
        // Each caught exception leaves response null, so transport, access and auth failures all
        // end as false. Other runtime exceptions propagate to the caller.
        success = response != null && RESULT_OK.equals(response.getFromBody("status"));

        return success;
    }

    protected static Map<String, String> getDeviceData(Context ctx) {
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);

        HashMap<String, String> data = new HashMap<String, String>();
        String deviceId = tm.getDeviceId();
        // A null or empty device id is sent as an empty string rather than hashed.
        data.put("DEVICE_ID", TextUtils.isEmpty(deviceId) ? "" : CloudCoder.hashDeviceInfo(deviceId));
        data.put("OS", Build.VERSION.INCREMENTAL);
        data.put("MODEL", Build.MODEL);
        return data;
    }

    protected static byte[] getBytes(String value) {
        byte[] bytes;
        try {
            bytes = value.getBytes(ENC);
        }
        catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported as unsupported.
            bytes = value.getBytes();
        }
        return bytes;
    }

    // Sorted key=value pairs joined by '&', salted, Base64-encoded, then MD5-hashed in upper case.
    protected static String getChecksumValue(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap iterates keys in natural String order, where capitals sort first. With
        // DEVICE_ID, MODEL, OS, t and value, this gives
        // "DEVICE_ID=...&MODEL=...&OS=...&t=...&value=...".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // The salt always follows one more '&', so an empty params map yields "&" plus the salt
        // alone.
        sb.append("&").append(SALT);

        String jsonStr = sb.toString();
        String base64Str = Base64.encodeToString(getBytes(jsonStr), Base64.NO_WRAP);
        return CloudCoder.getDataMd5Digest(getBytes(base64Str)).toUpperCase();
    }
}
