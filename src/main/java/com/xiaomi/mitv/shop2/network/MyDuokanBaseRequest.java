/*
 * Fills MyBaseRequest.doSend for shop API calls. It builds the query from getParameters, adds and
 * signs the token when login is needed, calls NetworkApi for text or a bitmap, and turns the
 * outcome into a DKResponse. Subclasses supply path, parameters and body, and may switch on isHttp
 * or requireBitmap.
 */
package com.xiaomi.mitv.shop2.network;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.xiaomi.mitv.api.miui.net.ExtendedAuthToken;
import com.xiaomi.mitv.shop2.App;
import com.xiaomi.mitv.shop2.account.MiTVAccount;

import java.io.UnsupportedEncodingException;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the shop API. The URL is ApiConfig.getFullUrl(isHttp()) + getPath() + "?" + the
 * parameters; a null getInput() is a GET, otherwise the bytes are POSTed as JSON. Values of a
 * MyNameValuePair built with needEncode are URL-encoded here; other values are sent as given
 * (only characters that cannot stand in a URL, such as spaces and non-ASCII text, are escaped).
 *
 * A request built with needLogin needs the signed-in account's service token: without an account
 * or token it is not sent and completes with status 10002. With a token it carries the parameters
 * serviceToken and signature (hex HMAC-SHA1 keyed by the token's security over path and query).
 * A reply that carries a top-level "dk_status" completes with that status (see statusOf).
 */
public abstract class MyDuokanBaseRequest extends MyBaseRequest {
    private static final String TAG = "MyDuokanBaseRequest";
    /**
     * Service ID for the token fetch and for its invalidation after a failed exchange.
     */
    private static final String SID = "shopapi";

    private final boolean mNeedLogin;
    private final Activity mActivity;

    /**
     * activity is only handed to MiTVAccount when a token is needed.
     */
    public MyDuokanBaseRequest(boolean needLogin, Activity activity) {
        mNeedLogin = needLogin;
        mActivity = activity;
    }

    public MyDuokanBaseRequest() {
        this(false, null);
    }

    protected abstract String getPath();

    protected abstract List<NameValuePair> getParameters();

    protected abstract byte[] getInput();

    protected boolean isHttp() {
        return false;
    }

    protected boolean requireBitmap() {
        return false;
    }

    @Override
    protected DKResponse doSend() {
        // The query is built first so the signature covers every parameter.
        String query = buildQuery(getParameters());
        MiTVAccount account = null;
        if (mNeedLogin) {
            account = new MiTVAccount(App.getInstance(), mActivity);
            // No token is fetched without a signed-in account.
            ExtendedAuthToken token = account.getAccount() == null ? null : account.getExtServiceToken(SID);
            if (token == null || token.authToken == null) {
                Log.i(TAG, getClass().getSimpleName() + ": no account or service token");
                // Nothing goes out; fromNetwork is false since no server answered.
                return new DKResponse(DKResponse.STATUS_ACCOUNT_ERROR, null, false);
            }
            // The token is URL-encoded the way needEncode values are and added before signing, so
            // the signature covers it.
            query = appendParam(query, "serviceToken", encode(token.authToken));
            // The signed text is the path, "?" and the query so far: for path /p and query a=1 it
            // signs "/p?a=1&serviceToken=T", T being the encoded token; the signature itself is
            // appended last and is not signed.
            query = appendParam(query, "signature", sign(token.security, getPath() + "?" + query));
        }
        // The "?" is added only when there are parameters.
        String url = ApiConfig.getFullUrl(isHttp()) + getPath() + (query.length() > 0 ? "?" + query : "");
        byte[] input = getInput();
        // Bitmap replies skip dk_status and token invalidation; a null bitmap is a network error.
        if (requireBitmap()) {
            Bitmap bitmap = NetworkApi.getBitmapFromUrlByHttps(url, ApiConfig.getServerHost(), input);
            return bitmap == null ? new DKResponse(DKResponse.STATUS_NETWORK_ERROR, null, true)
                    : new DKResponse(DKResponse.STATUS_OK, bitmap);
        }
        String result = NetworkApi.getStringFromUrlByHttps(url, ApiConfig.getServerHost(), input);
        if (result == null) {
            // account is non-null only for login requests that reached this point with a token.
            if (account != null) {
                // The token may have expired; the next request fetches a new one.
                account.invalidateServiceToken(SID);
            }
            return new DKResponse(DKResponse.STATUS_NETWORK_ERROR, null, true);
        }
        // The text is kept whatever status dk_status gives.
        return new DKResponse(statusOf(result), result, true);
    }

    /**
     * The server refuses some requests with a status of its own (e.g. the refund codes
     * 10004-10008) in a top-level "dk_status" of its reply; any other reply is STATUS_OK.
     */
    private static int statusOf(String result) {
        try {
            Object status = new JSONObject(result).opt("dk_status");
            // Only an integer dk_status counts: "dk_status": "10004" as a string, or a reply that
            // is a JSON array, reads as STATUS_OK.
            if (status instanceof Integer) {
                return (Integer) status;
            }
        } catch (JSONException e) {
            // not a JSON object: a plain reply
        }
        return DKResponse.STATUS_OK;
    }

    private static String buildQuery(List<NameValuePair> params) {
        String query = "";
        // Null parameters give an empty query; the order of the list is kept.
        if (params != null) {
            for (NameValuePair p : params) {
                String value;
                if (p instanceof MyNameValuePair && ((MyNameValuePair) p).needEncode()) {
                    // needEncode values are encoded by MyNameValuePair; a null value sends an
                    // empty one, "name=".
                    value = p.getValue() == null ? "" : ((MyNameValuePair) p).getEncodeValue();
                } else {
                    value = escape(p.getValue());
                }
                query = appendParam(query, p.getName(), value);
            }
        }
        return query;
    }

    private static String appendParam(String query, String name, String value) {
        // Joins with "&" only after the first pair: "" plus a=1 gives "a=1", then b=2 gives
        // "a=1&b=2".
        return (query.length() > 0 ? query + "&" : "") + name + "=" + value;
    }

    /**
     * Escapes only what cannot stand in a URL, so values their request already encoded pass
     * unchanged.
     */
    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        try {
            // Steps by code point, so a character outside the BMP is escaped as its four UTF-8
            // bytes rather than two separate halves.
            for (int i = 0; i < value.length(); ) {
                int cp = value.codePointAt(i);
                i += Character.charCount(cp);
                // Printable ASCII passes, including %, & and =, so an already encoded %20 survives
                // and a raw & in a value starts a new parameter.
                if (cp > 0x20 && cp < 0x7f && "#\"<>\\^`{|}".indexOf(cp) < 0) {
                    sb.append((char) cp);
                } else {
                    // Everything else becomes upper-case %XX per UTF-8 byte: a space gives %20, é
                    // gives %C3%A9.
                    for (byte b : new String(Character.toChars(cp)).getBytes("utf-8")) {
                        sb.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                                .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
                    }
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    private static String encode(String value) {
        return new MyNameValuePair("", value, true).getEncodeValue();
    }

    private static String sign(String security, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((security == null ? "" : security).getBytes("utf-8"), "HmacSHA1"));
            // HMAC-SHA1 gives 20 bytes, so the signature is 40 hex characters.
            return Hex.byte2Hex(mac.doFinal(text.getBytes("utf-8")));
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the signature is empty and the request still goes out with it.
            return "";
        }
    }
}
