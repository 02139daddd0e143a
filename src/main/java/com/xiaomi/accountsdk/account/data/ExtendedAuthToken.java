/*
 * Holds an auth token together with its security value and converts the pair to and from one
 * comma-joined string. build always wraps the two values as given. parse accepts only text that
 * splits into exactly two non-empty parts, and toPlain writes the same layout back.
 */
package com.xiaomi.accountsdk.account.data;

import android.text.TextUtils;

/**
 * 一个可以序列化的token类
 */
public final class ExtendedAuthToken {
    /**
     * Separator between the two parts; a token or security value that contains a comma will not
     * survive a toPlain and parse round trip.
     */
    private static final String SP = ",";
    public final String authToken;
    public final String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /**
     * @return 返回一个一定不为null的exAuthToken
     */
    public static ExtendedAuthToken build(String authToken, String security) {
        return new ExtendedAuthToken(authToken, security);
    }

    /**
     * @return 解析失败时本方法会返回null，参数为null时也会返回null
     */
    public static ExtendedAuthToken parse(String plain) {
        ExtendedAuthToken result = null;

        if (!TextUtils.isEmpty(plain)) {
            // String.split drops trailing empty strings, so "abc," yields one element and is
            // rejected below.
            String[] arguments = plain.split(SP);
            // Example: "abc,xyz" gives token "abc" and security "xyz"; "a,b,c" has three parts and
            // ",xyz" has an empty first part, so both return null.
            if (arguments.length == 2 && !TextUtils.isEmpty(arguments[0])
                    && !TextUtils.isEmpty(arguments[1])) {
                result = new ExtendedAuthToken(arguments[0], arguments[1]);
            }
        }

        return result;
    }

    /**
     * 本方法只返回纯文本，请自行编码。
     * @return 如：authToken,security
     */
    public String toPlain() {
        // String concatenation writes a null field as the text "null".
        return this.authToken + SP + this.security;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only for the exact same class with both fields matching; either field may be null.
        return this == o
                || o != null && this.getClass() == o.getClass()
                && (authToken != null ? authToken.equals(((ExtendedAuthToken) o).authToken)
                                      : ((ExtendedAuthToken) o).authToken == null)
                && (security != null ? security.equals(((ExtendedAuthToken) o).security)
                                     : ((ExtendedAuthToken) o).security == null);
    }

    @Override
    public int hashCode() {
        int result;
        result = authToken != null ? authToken.hashCode() : 0;
        // Uses the same null-tolerant fields as equals, so equal tokens hash alike.
        result = 31 * result + (security != null ? security.hashCode() : 0);
        return result;
    }
}
