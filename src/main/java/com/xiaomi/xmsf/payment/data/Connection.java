/*
 * Holds a URL and a set of form parameters sorted by name. requestJSON calls the
 * onPrepareParameters hook, posts the URL-encoded parameters with any headers from
 * onPrepareHeaders, and maps the outcome to a NetworkError. A parsed JSON answer is kept for
 * getResponse(). Subclasses customise a request only through these two hooks.
 */
package com.xiaomi.xmsf.payment.data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * One POST of form parameters to a billing server URL, whose answer is a JSON object.
 */
public class Connection {
    private static final String TAG = "Connection";
    /**
     * Used for both the connect and the read timeout, in milliseconds.
     */
    private static final int TIMEOUT = 10000;

    /**
     * requestJSON here returns only OK, URL_ERROR, NETWORK_ERROR, AUTH_ERROR and SERVER_ERROR.
     */
    public enum NetworkError {
        OK,
        URL_ERROR,
        NETWORK_ERROR,
        AUTH_ERROR,
        SERVER_ERROR,
        RESULT_ERROR,
        ACCOUNT_CHANGED_ERROR,
        ORDER_ERROR,
        CLIENT_ERROR,
        UNKNOWN_ERROR
    }

    protected final String mUrl;
    /**
     * Replaced whenever a new Parameter is created for this connection, by the inner class's
     * constructor.
     */
    protected Parameter mParameter;
    private JSONObject mResponse;

    /**
     * The form parameters of this connection, sorted by name. Creating one (conn.new Parameter())
     * makes it the connection's parameters.
     */
    public class Parameter {
        /**
         * The TreeMap keeps keys sorted, so a=1 and b=2 are sent as "a=1&b=2" whatever order they
         * were added in.
         */
        private final TreeMap<String, String> mParams = new TreeMap<String, String>();

        public Parameter() {
            // Registers itself as the parameter set of the enclosing connection.
            mParameter = this;
        }

        public Parameter add(String key, String value) {
            // A null value is skipped, so any earlier value under that key stays.
            if (value != null) {
                mParams.put(key, value);
            }
            return this;
        }

        public Parameter add(String key, long value) {
            mParams.put(key, String.valueOf(value));
            return this;
        }

        public Map<String, String> getParams() {
            return mParams;
        }
    }

    public Connection(String url) {
        mUrl = url;
        // The constructor's side effect gives every connection an empty parameter set. Without it,
        // mParameter would be null when requestJSON runs.
        new Parameter();
    }

    public JSONObject getResponse() {
        return mResponse;
    }

    /** Extra request headers (for example cookies); none here. */
    protected Map<String, String> onPrepareHeaders() {
        return new TreeMap<String, String>();
    }

    /** Called with the parameters just before they are sent. */
    protected void onPrepareParameters(Parameter parameter) {
    }

    /**
     * Sends the request. OK when the server answered 200 with a JSON object (then in
     * getResponse()); AUTH_ERROR on 401 or 403; SERVER_ERROR on another status or a body that is
     * not JSON; NETWORK_ERROR when the server cannot be reached.
     */
    public NetworkError requestJSON() {
        // Cleared first, so a failed call leaves getResponse() null rather than holding the
        // previous answer.
        mResponse = null;
        URL url;
        try {
            url = new URL(mUrl);
        } catch (IOException e) {
            return NetworkError.URL_ERROR;
        }
        // The hook runs before the connection opens, so it can still add or change parameters.
        onPrepareParameters(mParameter);
        HttpURLConnection conn = null;
        String body;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Headers are set after Content-Type, so a hook header with the same name replaces it.
            for (Map.Entry<String, String> h : onPrepareHeaders().entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
            OutputStream out = conn.getOutputStream();
            out.write(toQuery(mParameter.getParams()).getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            // Authorization statuses are checked before the general non-200 check, so they get
            // their own error.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                return NetworkError.AUTH_ERROR;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, mUrl + " answered " + code);
                return NetworkError.SERVER_ERROR;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The whole body is buffered before decoding, so a multi-byte UTF-8 character split
            // across two reads still decodes correctly.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            body = bos.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, "request " + mUrl + " failed", e);
            return NetworkError.NETWORK_ERROR;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        // Parsing happens outside the network try, which keeps I/O failures apart from a bad body.
        // A 200 answer that is not a JSON object gives SERVER_ERROR.
        try {
            mResponse = new JSONObject(body);
            return NetworkError.OK;
        } catch (JSONException e) {
            return NetworkError.SERVER_ERROR;
        }
    }

    /**
     * Encodes both keys and values. For example, {"a b": "x&y"} gives "a+b=x%26y".
     */
    static String toQuery(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
