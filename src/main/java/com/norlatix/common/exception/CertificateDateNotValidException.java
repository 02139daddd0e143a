package com.norlatix.common.exception;

/**
 * Thrown when phone's time is not within the period that certificate is valid.
 */
public class CertificateDateNotValidException extends NetworkException {
    /**
     * Which side of the certificate's validity period the phone's clock falls on.
     */
    public enum Type {
        NOT_YET_VALID,
        EXPIRED,
    }

    /**
     * Null if the constructor was given a null type.
     */
    private Type mType;

    public CertificateDateNotValidException(Type type, Throwable cause) {
        super(cause);

        mType = type;
    }

    public Type getType() {
        return mType;
    }

    @Override
    public String getIdentifier() {
        return "CT";
    }
}
