/*
 * Formats digests such as the request signature.
 */
package com.xiaomi.mitv.shop2.network;

/**
 * Lower-case hexadecimal text of bytes, two characters per byte.
 */
public class Hex {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String byte2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking after the shift drops the sign of negative bytes: -1 (0xff) gives 15 and 15,
            // so "ff".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
