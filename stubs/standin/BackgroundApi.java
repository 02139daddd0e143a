/*
 * Stand-in shop API, background work: the prefetch answer of the periodic sync and the app's
 * self-upgrade check, with the upgrade package itself; and the push demo's bump server
 * (tvpush.demo.url). Part of the stand-in server (ShopServer).
 * Data (data/background.json): "prefetch" {"albums": {product id: [introduction image paths]},
 * "message": the notice handed out with the prefetch answer (optional)}, and "upgrade" {"versionCode",
 * "versionName", "des", "file"}: the newest build of the app.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

final class BackgroundApi {
    /** Where the upgrade package is served: this prefix and the "file" of the upgrade data. */
    static final String PACKAGE_PATH = "/app/package/";

    private BackgroundApi() {
    }

    static void register(ShopServer s) {
        s.route("/product/prefetchv2", r -> prefetch(s));
        s.route("/app/upgrade2", r -> upgrade(s, r.param("package"), r.param("versionCode")));
        JSONObject upgrade = s.data.optJSONObject("upgrade");
        if (upgrade != null) {
            s.route(PACKAGE_PATH + upgrade.optString("file"), r -> new String(packageBytes(upgrade),
                    StandardCharsets.UTF_8));
        }
        s.route("/push/test", r -> demoPush(s, r.param("msg")));
    }

    /**
     * GET /push/test?msg={step, stamp}: the push demo's server takes one bump step each 100 ms; a
     * step that comes sooner is answered error 10027 (retry), a step taken is kept in order under
     * "demo_pushes" of the data and answered error 0.
     */
    private static synchronized String demoPush(ShopServer s, String msg) throws JSONException {
        JSONArray taken = s.data.optJSONArray("demo_pushes");
        if (taken == null) {
            taken = new JSONArray();
            s.data.put("demo_pushes", taken);
        }
        long now = System.currentTimeMillis();
        if (taken.length() > 0 && now - taken.getJSONObject(taken.length() - 1).getLong("at") < 100) {
            return new JSONObject().put("error", 10027).toString();
        }
        taken.put(new JSONObject(msg).put("at", now));
        return new JSONObject().put("error", 0).toString();
    }

    /**
     * GET /product/prefetchv2: the banners of the home page's scroll layers, the introduction
     * images of the products the data names, each with the MD5 of the image this server serves,
     * and the current notice.
     */
    private static String prefetch(ShopServer s) throws JSONException {
        JSONObject data = s.data.optJSONObject("prefetch");
        JSONArray banners = new JSONArray();
        JSONArray layers = s.data.optJSONArray("home");
        for (int i = 0; layers != null && i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if ("scroll".equals(layer.optString("type"))) {
                JSONArray products = s.productsOf(layer.optJSONArray("products"));
                for (int j = 0; j < products.length(); j++) {
                    JSONObject p = products.getJSONObject(j);
                    banners.put(new JSONObject().put("product", p.getString("product_id"))
                            .put("url", s.getBaseUrl() + p.optString("poster")));
                }
            }
        }
        JSONArray products = new JSONArray();
        JSONObject albums = data == null ? null : data.optJSONObject("albums");
        for (Iterator<String> ids = albums == null ? null : albums.keys(); ids != null && ids.hasNext(); ) {
            String id = ids.next();
            if (!s.products.containsKey(id)) {
                continue;
            }
            JSONArray paths = albums.getJSONArray(id);
            JSONArray album = new JSONArray();
            for (int i = 0; i < paths.length(); i++) {
                String path = paths.getString(i);
                album.put(new JSONObject().put("poster", s.getBaseUrl() + path).put("poster_md5", md5(image(path))));
            }
            products.put(new JSONObject().put("id", id)
                    .put("introduce_new", new JSONArray().put(new JSONObject().put("album", album))));
        }
        JSONObject reply = new JSONObject().put("banners", banners).put("products", products);
        JSONObject message = data == null ? null : data.optJSONObject("message");
        if (message != null) {
            reply.put("message", message);
        }
        return reply.toString();
    }

    /**
     * GET /app/upgrade2?package=&versionCode=: result 1 with the newest build (its package's MD5
     * and address) when the caller's version is older, else result 2 (nothing to install: clear
     * downloaded packages).
     */
    private static String upgrade(ShopServer s, String pkg, String versionCode) throws JSONException {
        JSONObject upgrade = s.data.optJSONObject("upgrade");
        int current;
        try {
            current = Integer.parseInt(String.valueOf(versionCode));
        } catch (NumberFormatException e) {
            current = Integer.MAX_VALUE;
        }
        if (upgrade == null || !"com.xiaomi.mitv.shop2".equals(pkg) || current >= upgrade.getInt("versionCode")) {
            return new JSONObject().put("result", 2).toString();
        }
        return new JSONObject().put("result", 1)
                .put("md5", md5(packageBytes(upgrade)))
                .put("packageUrl", s.getBaseUrl() + PACKAGE_PATH + upgrade.getString("file"))
                .put("versionName", upgrade.getString("versionName"))
                .put("des", upgrade.optString("des"))
                .toString();
    }

    /** The upgrade package's content (a stand-in: a line naming the build). */
    private static byte[] packageBytes(JSONObject upgrade) {
        // The package served is a single UTF-8 text line naming the build, not an installable app
        // package as a real upgrade download would be. The MD5 in the upgrade answer is taken over
        // these same bytes, so a checksum check against the download still matches.
        return ("stand-in package com.xiaomi.mitv.shop2 " + upgrade.optString("versionName") + " ("
                + upgrade.optInt("versionCode") + ")\n").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] image(String path) {
        try {
            return ShopServer.placeholderPng(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
