/*
 * Stateless helpers: MD5 to lower-case hex, and Base64 conversion both for strings and as wrapping
 * streams. The string forms go through UTF-8. A missing MD5 or UTF-8 implementation surfaces as
 * IllegalStateException.
 */
package com.xiaomi.xmsf.payment.data;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash and Base64 helpers of the payment client. Text is handled as UTF-8.
 */
public class Coder {
    /** The lower-case hex MD5 of the text. */
    public static String encodeMD5(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Writes the high nibble, then the low one. forDigit gives lower-case digits, so
                // byte 0xA3 gives "a3" and 0x05 gives "05".
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text's Base64 form, on one line. */
    public static String encodeBase64(String plain) {
        try {
            // NO_WRAP leaves out the line breaks that DEFAULT would insert.
            return Base64.encodeToString(plain.getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text a Base64 form encodes (line breaks are ignored); null when it is not Base64. */
    public static String decodeBase64(String base64) {
        try {
            // DEFAULT decoding accepts line breaks. Malformed input makes Base64.decode throw
            // IllegalArgumentException, which is turned into null.
            return new String(Base64.decode(base64, Base64.DEFAULT), "UTF-8");
        } catch (IllegalArgumentException e) {
            return null;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A stream that writes the Base64 form of what is written to it into out. */
    public static OutputStream encodeBase64Stream(OutputStream out) {
        // DEFAULT flags wrap the output into lines. The final encoded bytes are written only when
        // the returned stream is closed.
        return new Base64OutputStream(out, Base64.DEFAULT);
    }

    /** A stream that reads the bytes the Base64 text of in encodes. */
    public static InputStream decodeBase64Stream(InputStream in) {
        return new Base64InputStream(in, Base64.DEFAULT);
    }
}
