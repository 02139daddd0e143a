/*
 * Checked exception holding an error message plus an optional WWW-Authenticate header value, which
 * stays null unless a caller sets it after construction.
 */
package com.xiaomi.accountsdk.request;

public class AuthenticationFailureException extends Exception {
    private static final long serialVersionUID = 1933476556350874440L;
    private String wwwAuthenticateHeader = null;

    public AuthenticationFailureException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * @return The {@code WWW-Authenticate} response header value.
     */
    public String getWwwAuthenticateHeader() {
        return wwwAuthenticateHeader;
    }

    public void setWwwAuthenticateHeader(String wwwAuthenticateHeader) {
        this.wwwAuthenticateHeader = wwwAuthenticateHeader;
    }
}
