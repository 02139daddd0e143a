/*
 * Sends requests as a session's account: the header step builds one Cookie header from the
 * session's user id, adding the service token and device id only when they are non-empty. When the
 * session has a security key, the parameter step replaces any "signature" parameter with an HMAC
 * computed over the request path and the remaining parameters.
 */
package com.xiaomi.xmsf.payment.data;

import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.xmsf.payment.model.Session;

import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A connection made in the name of a session's account: it sends the account's user id and
 * service token as cookies, and signs the parameters with the session's security key
 * (parameter "signature", Base64 of HMAC-SHA1 over "POST&<path>&<sorted k=v joined by &>").
 */
public class ConnectionAccount extends Connection {
    private final Session mSession;

    public ConnectionAccount(Session session, String url) {
        super(url);
        mSession = session;
    }

    @Override
    protected Map<String, String> onPrepareHeaders() {
        Map<String, String> headers = new TreeMap<String, String>();
        StringBuilder cookie = new StringBuilder();
        cookie.append("userId=").append(mSession.getUserId());
        if (!TextUtils.isEmpty(mSession.getServiceToken())) {
            cookie.append("; serviceToken=").append(mSession.getServiceToken());
        }
        if (!TextUtils.isEmpty(mSession.getDeviceId())) {
            cookie.append("; deviceId=").append(mSession.getDeviceId());
        }
        headers.put("Cookie", cookie.toString());
        return headers;
    }

    @Override
    protected void onPrepareParameters(Parameter parameter) {
        String security = mSession.getSecurity();
        if (TextUtils.isEmpty(security)) {
            return;
        }
        // Removed first so an old signature is never part of the signed text and is not left
        // beside the new one when parameters are prepared again.
        parameter.getParams().remove("signature");
        try {
            String path = new URL(mUrl).getPath();
            String base = "POST&" + path + "&" + toQuery(parameter.getParams());
            Mac mac = Mac.getInstance("HmacSHA1");
            // The key is the UTF-8 bytes of the security string used directly, not Base64-decoded.
            mac.init(new SecretKeySpec(security.getBytes("UTF-8"), "HmacSHA1"));
            String signature = Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
            parameter.add("signature", signature);
        } catch (Exception e) {
            // URL, algorithm, encoding and key errors all surface as one unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
