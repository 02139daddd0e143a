/*
 * Root error type whose subclasses override getIdentifier. getFullIdentifier joins the identifiers
 * found along the cause chain into a short code.
 */
package com.norlatix.common.exception;

/**
 * Base of the cashier's errors. Each kind names itself with a two-letter identifier, shown to the
 * user after the error text so a report can tell the kinds apart.
 */
public class PaymentException extends Exception {
    public PaymentException() {
    }

    public PaymentException(String msg) {
        super(msg);
    }

    public PaymentException(Throwable cause) {
        super(cause);
    }

    public PaymentException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public String getIdentifier() {
        // The base kind reports "PM", and each subclass returns its own two letters.
        return "PM";
    }

    /**
     * This identifier followed by those of the payment errors in its cause chain, e.g. "CN-CT" for
     * a connection error caused by a certificate date error.
     */
    public String getFullIdentifier() {
        StringBuilder sb = new StringBuilder(getIdentifier());
        Throwable cause = getCause();
        // Walks the whole chain, not just the first cause, and skips causes that are not payment
        // errors. A NetworkException caused by an IOException caused by a ResultException gives
        // "NT-RS".
        while (cause != null) {
            if (cause instanceof PaymentException) {
                sb.append('-').append(((PaymentException) cause).getIdentifier());
            }
            cause = cause.getCause();
        }
        return sb.toString();
    }
}
