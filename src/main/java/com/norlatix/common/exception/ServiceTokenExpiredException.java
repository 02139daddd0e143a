/*
 * Signals an expired service token under the identifier "ST".
 */
package com.norlatix.common.exception;

public class ServiceTokenExpiredException extends PaymentException {
    @Override
    public String getIdentifier() {
        return "ST";
    }
}
