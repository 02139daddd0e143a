/*
 * Computes MD5 digests as lower-case hex. The text form hashes a string's UTF-8 bytes, the file
 * form streams the file through the digest, and both share md5 and toHex.
 */
package com.xiaomi.mitv.shop2.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 names and checksums of images: the cache file name of an image URL, and the digest of a
 * downloaded file to compare with the server's.
 */
public class ImageCoder {
    /** The lower-case hex MD5 of the text's UTF-8 bytes. */
    public static String encodeMD5(String text) {
        MessageDigest md = md5();
        try {
            md.update(text.getBytes("UTF-8"));
        } catch (IOException e) {
            // UTF-8 is always supported, so this is not expected; if it happens it becomes an
            // unchecked error, not a result.
            throw new IllegalStateException(e);
        }
        return toHex(md.digest());
    }

    /** The lower-case hex MD5 of the file's content, or null when it cannot be read. */
    public static String encodeMD5(File file) {
        MessageDigest md = md5();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buf = new byte[8192];
            int n;
            // Reads in 8 KB chunks, so the file never has to fit in memory.
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            return toHex(md.digest());
        } catch (IOException e) {
            // A missing or unreadable file gives null, never a partial digest.
            return null;
        } finally {
            Util.closeQuietly(in);
        }
    }

    private static MessageDigest md5() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // The & 0xf masks drop the sign extension of negative bytes. Byte -1 (0xff) gives the
            // digits f and f, and byte 10 gives 0 and a. The 16 digest bytes make 32 characters.
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
