/*
 * Hashes text to a lower-case hex MD5 string, with two hex digits per digest byte.
 */
package com.norlatix.common.data;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashing helpers.
 */
public class Coder {
    /** The lower-case hex MD5 of the UTF-8 bytes of the text. */
    public static String encodeMD5(String plain) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            // Each byte yields its high nibble, then its low one, and the & 0xf strips sign
            // extension. Byte -93 gives (-93 >> 4) & 0xf = 10 and -93 & 0xf = 3, written as "a3".
            for (byte b : digest) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 are both required on every Java platform, so these failures become
            // unchecked errors.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
