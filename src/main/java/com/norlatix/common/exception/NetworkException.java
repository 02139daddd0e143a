/*
 * Network-kind PaymentException that wraps its cause and reports "NT" in identifier chains.
 */
package com.norlatix.common.exception;

/**
 * The server could not be reached.
 */
public class NetworkException extends PaymentException {
    public NetworkException(Throwable cause) {
        super(cause);
    }

    public NetworkException(String msg, Throwable cause) {
        super(msg, cause);
    }

    @Override
    public String getIdentifier() {
        return "NT";
    }
}
