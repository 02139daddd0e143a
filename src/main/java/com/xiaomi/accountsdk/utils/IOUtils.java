/*
 * Null-tolerant close for readers; SimpleRequest calls it in its finally block, so a close error
 * cannot replace the request's result or exception.
 */
package com.xiaomi.accountsdk.utils;

import java.io.IOException;
import java.io.Reader;

/**
 * Stream helpers.
 */
public class IOUtils {
    /** Closes the reader, ignoring null and any error. */
    public static void closeQuietly(Reader reader) {
        if (reader == null) {
            return;
        }
        try {
            reader.close();
        } catch (IOException e) {
            // nothing to do
        }
    }
}
