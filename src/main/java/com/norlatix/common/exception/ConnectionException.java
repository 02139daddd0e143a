/*
 * Reports a network connection failure, optionally keeping the URL involved. Every constructor
 * passes its cause through parseCause before handing it to the superclass, so certificate-date
 * problems are reported as CertificateDateNotValidException.
 */
package com.norlatix.common.exception;

import java.io.IOException;
import java.net.URL;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;

/**
 * Exception to indicate network connection failure.
 */
public class ConnectionException extends NetworkException {
    private URL mUrl;

    public ConnectionException(Throwable cause) {
        super(parseCause(null, cause));
    }

    public ConnectionException(URL url, Throwable cause) {
        super(parseCause(url, cause));
        mUrl = url;
    }

    public ConnectionException(URL url, String msg, Throwable cause) {
        super(msg, parseCause(url, cause));
        mUrl = url;
    }

    /**
     * Walks the cause chain only when the given cause is an IOException. The first not-yet-valid
     * or expired certificate link sets the Type, and the original cause is kept inside. Anything
     * else, including null, is returned unchanged.
     */
    private static Throwable parseCause(URL url, Throwable cause) {
        if (cause instanceof IOException) {
            Throwable throwable = cause;
            while (throwable != null) {
                if (throwable instanceof CertificateNotYetValidException) {
                    return new CertificateDateNotValidException(
                            CertificateDateNotValidException.Type.NOT_YET_VALID, cause);
                } else if (throwable instanceof CertificateExpiredException) {
                    return new CertificateDateNotValidException(
                            CertificateDateNotValidException.Type.EXPIRED, cause);
                }
                throwable = throwable.getCause();
            }
        }

        return cause;
    }

    public URL getUrl() {
        return mUrl;
    }

    @Override
    public String getIdentifier() {
        return "CN";
    }
}
