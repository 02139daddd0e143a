/*
 * Two static digest helpers that wrap MessageDigest and turn a failure into IllegalStateException.
 */
package com.xiaomi.accountsdk.utils;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes used by the passport SDK.
 */
public class CloudCoder {
    /** A device id hashed so it cannot be read back: Base64 (URL-safe, no padding) of its SHA-1, 16 characters. */
    public static String hashDeviceInfo(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA1").digest(plain.getBytes("UTF-8"));
            // SHA-1 gives 20 bytes, which Base64 without padding writes as 27 characters; only the
            // first 16 are kept.
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING)
                    .substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lower-case hex MD5 of the data. */
    public static String getDataMd5Digest(byte[] data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff makes a negative byte print as two hex digits, so -1 gives
                // "ff"; the 16 bytes of MD5 give 32 characters.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
