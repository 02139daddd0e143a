/*
 * Failure raised by the account module, tagged with the identifier "AT" so it can be told apart
 * from other payment errors.
 */
package com.norlatix.common.exception;

/** Exception that possibly happen at account module */
public class AccountException extends PaymentException {
    /**
     * Creates the exception with neither a message nor a cause.
     */
    public AccountException() {

    }

    public AccountException(Throwable cause) {
        super(cause);
    }

    public AccountException(String msg) {
        super(msg);
    }

    @Override
    public String getIdentifier() {
        return "AT";
    }
}
