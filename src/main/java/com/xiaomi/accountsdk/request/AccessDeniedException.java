/*
 * Checked exception that SimpleRequest.request throws for an HTTP 403 answer, holding only a
 * message.
 */
package com.xiaomi.accountsdk.request;

/**
 * The server refused the request (HTTP 403).
 */
public class AccessDeniedException extends Exception {
    private static final long serialVersionUID = 1L;

    public AccessDeniedException(String detailMessage) {
        super(detailMessage);
    }
}
