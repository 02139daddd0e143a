/*
 * Server-side failure that may carry the response code and URL of the failing request. The code's
 * decimal text becomes the message, so 404 gives "404".
 */
package com.norlatix.common.exception;

import java.net.URL;

/**
 * Exception related to server component.
 */
public class ServerException extends PaymentException {
    private int mResponseCode;
    private URL mUrl;

    /**
     * Leaves the response code at 0 and the URL null.
     */
    public ServerException(Throwable cause) {
        super(cause);
    }

    public ServerException(int responseCode, URL internalUrl) {
        super(Integer.toString(responseCode));

        mResponseCode = responseCode;
        mUrl = internalUrl;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public URL getUrl() {
        return mUrl;
    }

    @Override
    public String getIdentifier() {
        return "SR";
    }
}
