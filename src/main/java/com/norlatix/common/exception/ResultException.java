/*
 * Error for a reply that arrived but cannot be used. Connection throws it for unparsable bodies
 * and BaseUCashierTask for unhandled errcodes, and it reports "RS".
 */
package com.norlatix.common.exception;

/**
 * The server's answer could not be used: not JSON, a missing field or an unknown state.
 */
public class ResultException extends PaymentException {
    public ResultException() {
    }

    public ResultException(String msg) {
        super(msg);
    }

    public ResultException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getIdentifier() {
        return "RS";
    }
}
