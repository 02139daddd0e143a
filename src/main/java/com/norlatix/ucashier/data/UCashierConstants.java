/*
 * Builds server endpoint addresses from a base read from the "ucashier.url" system property and a
 * relative path.
 */
package com.norlatix.ucashier.data;

/**
 * Server addresses of the cashier. The server's base URL is the Java system property
 * "ucashier.url" (default https://cashier.example/), so a test can point it at a local server.
 */
public class UCashierConstants {

    /** Pays a trade with a pay type: tradeId, payType, deviceId; answers payInfo. */
    public static final String URL_PAY_TRADE = "api/trade/pay";
    /** Queries a trade: tradeId; answers tradeStatus, tradeStatusDesc and result. */
    public static final String URL_QUERY_TRADE = "api/trade/query";

    /** The property is read at each call, so a server started later (a test's) is the one asked. */
    public static String getUrl(String path) {
        String base = System.getProperty("ucashier.url", "https://cashier.example/");
        // Joins base and path with exactly one slash whether or not the base ends in one. A path
        // that starts with a slash is used as given.
        return base.endsWith("/") ? base + path : base + "/" + path;
    }
}
