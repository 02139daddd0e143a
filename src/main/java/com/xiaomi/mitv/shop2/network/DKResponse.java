/*
 * Carries one request result to MyBaseRequest's observer: a status, the reply text or a decoded
 * bitmap, and whether the server produced it; nothing changes after construction.
 */
package com.xiaomi.mitv.shop2.network;

import android.graphics.Bitmap;

/**
 * What a request hands its observer. Status 0 is a reply from the server, 1 a stored copy given
 * by beforeSend, 10002 an account error (no signed-in account or no service token),
 * STATUS_NETWORK_ERROR a failed exchange (no reply body), and other values a refusal the server
 * states in its reply (e.g. refund codes 10004-10008; see MyDuokanBaseRequest).
 */
public class DKResponse {
    public static final int STATUS_OK = 0;
    public static final int STATUS_CACHED = 1;
    public static final int STATUS_ACCOUNT_ERROR = 10002;
    public static final int STATUS_NETWORK_ERROR = -1;

    private final int mStatus;
    private final String mResponse;
    /**
     * False for stored copies and for the account error built before any request goes out.
     */
    private final boolean mFromNetwork;
    private Bitmap mBitmap;

    /**
     * fromNetwork tells whether the text came from the server (true) or from a local copy.
     */
    public DKResponse(int status, String response, boolean fromNetwork) {
        mStatus = status;
        mResponse = response;
        mFromNetwork = fromNetwork;
    }

    /**
     * Bitmap replies have no text, so getResponse is null, and always count as coming from the
     * network.
     */
    public DKResponse(int status, Bitmap bitmap) {
        this(status, null, true);
        mBitmap = bitmap;
    }

    public int getStatus() {
        return mStatus;
    }

    public String getResponse() {
        return mResponse;
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    public boolean isFromNetwork() {
        return mFromNetwork;
    }
}
