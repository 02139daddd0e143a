package com.xiaomi.mitv.shop2.network;

import com.xiaomi.mitv.shop2.App;

public class ApiConfig {
    /**
     * The billing host; the system property "shop.billing.url" (e.g. http://127.0.0.1:8080/)
     * replaces it. Read at each call, like shop.api.url, so a server started later is the one asked.
     */
    private static String getMibiBaseUrl() {
        return System.getProperty("shop.billing.url", "https://billing.example/");
    }

    public static String getMibiPayUrl() {
        return getMibiBaseUrl() + "p/recharge/alipayAuth";
    }

    public static String getMibiQueryUrl() {
        return getMibiBaseUrl() + "p/recharge/result";
    }

    private static final String SERVER_HOST = "api.example";

    /**
     * The flag chooses the scheme only, and App.isTest chooses between the test host and the live
     * host.
     */
    public static String getFullUrl(boolean http) {
        // The system property "shop.api.url" (scheme://host[:port], e.g. http://127.0.0.1:8080)
        // replaces the whole base, whatever the flag and test switch.
        String url = System.getProperty("shop.api.url");
        if (url != null) {
            return url;
        }
        String protocol = http ? "http://" : "https://";
        return (App.isTest) ? protocol + "api-test.example" : protocol + SERVER_HOST;
    }

    /**
     * Gives the host with no scheme and follows the same test switch as getFullUrl.
     */
    public static String getServerHost() {
        return (App.isTest) ? "api-test.example" : SERVER_HOST;
    }
}
