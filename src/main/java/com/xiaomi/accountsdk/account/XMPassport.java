/*
 * Signs a user in to one service by sending the stored user id and pass token as cookies in a GET
 * to the passport server, then turns the JSON answer into an AccountInfo. SimpleRequest handles
 * all HTTP work, including turning 401, 403 and other statuses into exceptions. This class checks
 * the inputs before the call and the answer's fields after it.
 */
package com.xiaomi.accountsdk.account;

import android.text.TextUtils;

import com.xiaomi.accountsdk.account.data.AccountInfo;
import com.xiaomi.accountsdk.request.AccessDeniedException;
import com.xiaomi.accountsdk.request.AuthenticationFailureException;
import com.xiaomi.accountsdk.request.SimpleRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Client of the passport (sign-in) server. Its base URL is the Java system property
 * "passport.url" (default https://login.example), read at each request.
 */
public class XMPassport {
    private static String loginByPassTokenUrl() {
        return System.getProperty("passport.url", "https://login.example") + "/pass/serviceLogin";
    }

    /**
     * Signs the user in to service sid with the pass token kept from an earlier sign-in. The
     * server answers {"code":0,"userId","serviceToken","ssecurity"} when the pass token is valid;
     * any other answer throws.
     */
    public static AccountInfo loginByPassToken(String userId, String serviceId, String deviceId,
            String passToken) throws IOException, AccessDeniedException,
            AuthenticationFailureException {
        // This check runs before any network call, so an empty user id or pass token never reaches
        // the server.
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(passToken)) {
            throw new IllegalArgumentException("userId and passToken are needed");
        }
        Map<String, String> params = new HashMap<String, String>();
        // SimpleRequest's query building drops null values, so a null serviceId means the request
        // carries no sid at all.
        params.put("sid", serviceId);
        params.put("_json", "true");
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("userId", userId);
        cookies.put("passToken", passToken);
        // deviceId is optional; without it only userId and passToken are sent as cookies.
        if (deviceId != null) {
            cookies.put("deviceId", deviceId);
        }
        SimpleRequest.StringContent content = SimpleRequest.getAsString(loginByPassTokenUrl(),
                params, null, cookies, true);
        try {
            JSONObject json = new JSONObject(content.getBody());
            // A missing code reads as -1 and is refused like any non-zero code; the message then
            // ends with desc, or with nothing when desc is absent.
            if (json.optInt("code", -1) != 0) {
                throw new AuthenticationFailureException("pass token rejected: " + json.optString("desc"));
            }
            // getString throws JSONException when a token is missing, and the catch below turns
            // that into an IOException.
            String serviceToken = json.getString("serviceToken");
            String security = json.getString("ssecurity");
            // The lookup defaults to the caller's own id, so an answer without userId passes and
            // only a different id is refused.
            if (!userId.equals(json.optString("userId", userId))) {
                throw new AuthenticationFailureException("user mismatch");
            }
            return new AccountInfo(userId, serviceId, passToken, serviceToken, security);
        } catch (JSONException e) {
            throw new IOException("bad answer from passport server", e);
        }
    }
}
