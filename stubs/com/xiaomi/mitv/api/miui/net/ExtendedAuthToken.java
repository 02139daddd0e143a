// Stand-in for the TV platform SDK's com.xiaomi.mitv.api.miui.net.ExtendedAuthToken: an account
// service token with its security key, written as "authToken,security".
package com.xiaomi.mitv.api.miui.net;

public class ExtendedAuthToken {
    public String authToken;
    public String security;

    /** Splits "authToken,security"; null when the text has not exactly these two parts. */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null) {
            return null;
        }
        String[] parts = plain.split(",");
        if (parts.length != 2) {
            return null;
        }
        ExtendedAuthToken token = new ExtendedAuthToken();
        token.authToken = parts[0];
        token.security = parts[1];
        return token;
    }

    public String toPlain() {
        return authToken + "," + security;
    }
}
