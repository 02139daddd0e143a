/*
 * Supplies URL stream handlers only for protocols that are keys in URLStatsRecorder.a, wrapping
 * the stored value. For other protocols it returns null, so the default handlers apply.
 */
package com.xiaomi.mistatistic.sdk;

import java.net.URLStreamHandlerFactory;

final class StatsUrlStreamHandlerFactory implements URLStreamHandlerFactory
{
    public java.net.URLStreamHandler createURLStreamHandler(String s)
    {
        return URLStatsRecorder.a.containsKey(s) ? new StatsUrlStreamHandler(URLStatsRecorder.a.get(s)) : null;
    }
}
