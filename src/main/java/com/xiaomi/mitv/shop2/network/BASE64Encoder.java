/*
 * Turns bytes into one line of Base64 text; 3 bytes give 4 characters and 4 bytes give 8.
 */
package com.xiaomi.mitv.shop2.network;

import android.util.Base64;

/**
 * Standard Base64 (with padding, no line breaks).
 */
public class BASE64Encoder {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
