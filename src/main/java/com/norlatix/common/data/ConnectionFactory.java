/*
 * Single place that creates Connection objects, whose constructor is package-private.
 */
package com.norlatix.common.data;

import android.content.Context;

/**
 * Creates the connections the cashier tasks send.
 */
public class ConnectionFactory {
    public static Connection createConnection(Context context, String url) {
        return new Connection(context, url);
    }
}
