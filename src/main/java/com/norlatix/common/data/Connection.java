/*
 * Sends one form-encoded POST and parses the reply body as a JSON object. Callers obtain a
 * Connection from ConnectionFactory, fill its Parameter through getParameter, then call
 * requestJSON. requestJSON encodes the parameters in name order, writes them, checks the status,
 * reads the whole body and disconnects before parsing. Network, status and parse failures each
 * leave as their own PaymentException subtype.
 */
package com.norlatix.common.data;

import android.content.Context;
import android.util.Log;

import com.norlatix.common.exception.ConnectionException;
import com.norlatix.common.exception.PaymentException;
import com.norlatix.common.exception.ResultException;
import com.norlatix.common.exception.ServerException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * One POST of form parameters to a cashier server URL, whose answer is a JSON object.
 */
public class Connection {
    private static final String TAG = "Connection";
    /**
     * Milliseconds, used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    private final Context mContext;
    private final String mUrl;
    /**
     * One parameter set per connection, filled by the caller before requestJSON.
     */
    private final Parameter mParameter = new Parameter();

    /**
     * The form parameters of the request, sorted by name.
     */
    public static class Parameter {
        /**
         * SortedParameter keeps names in order, so the same parameters give the same query
         * whatever order they were added in.
         */
        private final SortedParameter mParams = new SortedParameter();

        public Parameter add(String key, String value) {
            mParams.add(key, value);
            return this;
        }

        /**
         * Ints are stored as their decimal text.
         */
        public Parameter add(String key, int value) {
            mParams.add(key, String.valueOf(value));
            return this;
        }

        /**
         * Joins the non-null values as key=value pairs separated by '&', with each side
         * URL-encoded as UTF-8. Adding "b"="2" then "a"="x y" gives "a=x+y&b=2". Null values are
         * dropped entirely, not sent as empty.
         */
        String toQuery() {
            StringBuilder sb = new StringBuilder();
            try {
                for (Map.Entry<String, Object> e : mParams.entrySet()) {
                    if (e.getValue() == null) {
                        continue;
                    }
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
                }
            } catch (IOException e) {
                // UTF-8 is a required charset, so this path is not expected to run.
                throw new IllegalStateException(e);
            }
            return sb.toString();
        }
    }

    /**
     * Package-private, so code outside this package goes through ConnectionFactory.
     */
    Connection(Context context, String url) {
        mContext = context;
        mUrl = url;
    }

    public Parameter getParameter() {
        return mParameter;
    }

    /**
     * Sends the request and returns the answer as JSON. A failed connection throws a
     * ConnectionException, an HTTP status other than 200 a ServerException and a body that is not
     * a JSON object a ResultException.
     */
    public JSONObject requestJSON() throws PaymentException {
        URL url;
        try {
            // A malformed address counts as a connection failure, not as a bad result.
            url = new URL(mUrl);
        } catch (MalformedURLException e) {
            throw new ConnectionException(e);
        }
        HttpURLConnection conn = null;
        String body;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The body is built from the parameters as they stand at this moment, so anything
            // added later is not sent.
            byte[] data = mParameter.toQuery().getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(data);
            out.close();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new ServerException(code, url);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until end of stream and holds the whole body in memory before decoding it as
            // UTF-8.
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            in.close();
            body = bos.toString("UTF-8");
        } catch (IOException e) {
            // Any I/O failure while opening, writing or reading, timeouts included, becomes a
            // ConnectionException that carries the URL.
            throw new ConnectionException(url, e);
        } finally {
            // conn is null only if openConnection itself failed.
            if (conn != null) {
                conn.disconnect();
            }
        }
        Log.d(TAG, "response of " + mUrl + ": " + body);
        try {
            // An empty body, or one that is not an object such as a JSON array, throws
            // JSONException and becomes a ResultException.
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new ResultException(e);
        }
    }
}
