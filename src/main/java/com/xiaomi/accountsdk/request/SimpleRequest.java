/*
 * Sends one GET or POST over HttpURLConnection and returns the answer as text or as a key map. The
 * public methods build the URL query, and for POST the form body, with appendQuery and toQuery.
 * All of them then go through request, which sets timeouts, headers and a Cookie header, writes
 * the body, maps the status to an exception or a result, and copies the answer's headers. getAsMap
 * runs getAsString and then splits the JSON object into a map. No state is kept between calls;
 * each request opens and releases its own connection.
 */
package com.xiaomi.accountsdk.request;

import android.util.Log;

import com.xiaomi.accountsdk.utils.IOUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP requests of the passport SDK, with parameters, cookies and headers. A 403 answer
 * throws AccessDeniedException and a 401 AuthenticationFailureException.
 */
public class SimpleRequest {
    private static final String TAG = "SimpleRequest";
    /**
     * The same value in milliseconds is used as the connect timeout and as the read timeout.
     */
    private static final int TIMEOUT = 30000;

    /** The answer as text, with its headers. */
    public static class StringContent {
        private final String body;
        /**
         * request fills this map after the object is built, with one value per header name;
         * getHeader returns null for a name that is not present.
         */
        private final Map<String, String> headers = new HashMap<String, String>();

        public StringContent(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }

        public String getHeader(String name) {
            return headers.get(name);
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String toString() {
            return "StringContent{headers=" + headers + ", body=" + body + "}";
        }
    }

    /** The answer read as a JSON object, by key. */
    public static class MapContent {
        /**
         * Values are those of JSONObject.get: strings, numbers, booleans, a nested JSONObject or
         * JSONArray, or JSONObject.NULL for a JSON null.
         */
        private final Map<String, Object> body;
        private final Map<String, String> headers = new HashMap<String, String>();

        public MapContent(Map<String, Object> body) {
            this.body = body;
        }

        public Object getFromBody(String key) {
            return body.get(key);
        }

        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        public String toString() {
            return "MapContent{headers=" + headers + ", body=" + body + "}";
        }
    }

    /**
     * Headers come before cookies in this argument list, while postAsString takes cookies before
     * headers.
     */
    public static StringContent getAsString(String url, Map<String, String> params,
            Map<String, String> headers, Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        return request("GET", appendQuery(url, params), null, cookies, headers, readBody);
    }

    public static StringContent postAsString(String url, Map<String, String> params,
            Map<String, String> cookies, Map<String, String> headers, Map<String, String> urlParams,
            boolean readBody) throws IOException, AccessDeniedException, AuthenticationFailureException {
        // params become the form-encoded body and urlParams the query; a non-null but empty params
        // map still sends a POST with an empty body.
        return request("POST", appendQuery(url, urlParams), toQuery(params), cookies, headers, readBody);
    }

    public static MapContent getAsMap(String url, Map<String, String> params,
            Map<String, String> cookies, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        StringContent content = getAsString(url, params, null, cookies, readBody);
        Map<String, Object> map = new HashMap<String, Object>();
        // With readBody false the body is null, and the result is an empty map that carries only
        // the headers.
        if (content.getBody() != null) {
            try {
                JSONObject json = new JSONObject(content.getBody());
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    map.put(key, json.get(key));
                }
            } catch (JSONException e) {
                // A body that is a JSON array or plain text is not a JSON object and ends here,
                // with the body text in the message.
                throw new IOException("not a JSON object: " + content.getBody());
            }
        }
        MapContent result = new MapContent(map);
        result.getHeaders().putAll(content.getHeaders());
        return result;
    }

    private static StringContent request(String method, String url, String body,
            Map<String, String> cookies, Map<String, String> headers, boolean readBody)
            throws IOException, AccessDeniedException, AuthenticationFailureException {
        // openConnection does not connect yet; the timeouts and properties below must be set
        // before getOutputStream or getResponseCode starts the exchange.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        BufferedReader reader = null;
        try {
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> c : cookies.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    // Pairs are joined unencoded as "name=value" with "; " between them, in the
                    // map's iteration order; for example, userId=1 and passToken=ab give
                    // "userId=1; passToken=ab".
                    sb.append(c.getKey()).append('=').append(c.getValue());
                }
                conn.setRequestProperty("Cookie", sb.toString());
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                throw new AccessDeniedException("access denied: " + url);
            }
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                // The 401 exception carries the WWW-Authenticate header, which is null when the
                // server sends none.
                AuthenticationFailureException e = new AuthenticationFailureException("authentication failure: " + url);
                e.setWwwAuthenticateHeader(conn.getHeaderField("WWW-Authenticate"));
                throw e;
            }
            // Every status other than 200, 401 and 403 ends as an IOException, including other 2xx
            // codes and any redirect that was not followed.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("unexpected HTTP status " + code + " for " + url);
            }
            String text = null;
            if (readBody) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so each line gets '\n' back; non-empty text always
                    // ends with '\n' and CRLF becomes LF, so "a\r\nb" is read as "a\nb\n".
                    sb.append(line).append('\n');
                }
                text = sb.toString();
            }
            StringContent content = new StringContent(text);
            for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
                // The status line comes back with a null key and is skipped; a repeated header
                // keeps only its first value.
                if (h.getKey() != null && !h.getValue().isEmpty()) {
                    content.getHeaders().put(h.getKey(), h.getValue().get(0));
                }
            }
            return content;
        } finally {
            // Runs on every path, exceptions included: the reader is closed if it was opened, then
            // the connection is released.
            IOUtils.closeQuietly(reader);
            conn.disconnect();
        }
    }

    private static String appendQuery(String url, Map<String, String> params) {
        String query = toQuery(params);
        if (query == null || query.isEmpty()) {
            return url;
        }
        // For example, "/p?a=1" with {b="x y"} gives "/p?a=1&b=x+y", because URLEncoder turns
        // spaces into "+".
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    private static String toQuery(Map<String, String> params) {
        if (params == null) {
            // A null result lets postAsString send no body at all, while an empty map gives "" and
            // an empty body is written.
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : params.entrySet()) {
                // Entries with a null value are skipped entirely, key included, so {sid=null} adds
                // nothing.
                if (e.getValue() == null) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (IOException e) {
            Log.e(TAG, "encode", e);
        }
        return sb.toString();
    }
}
