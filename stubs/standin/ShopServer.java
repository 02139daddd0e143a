/*
 * Stand-in for the shop's servers (the shop API and the image host), for runs and tests on this
 * machine only. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the
 * paths the app's request classes send, in the reply shapes their parsers read, computed from a
 * catalogue loaded from a JSON data file (see data/shop.json) plus the state that the calls
 * create. Posters named "/img/<name>.png" are served as generated one-colour placeholders.
 * Start: java standin.ShopServer <data file> [port]; tests construct it and call start(0).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class ShopServer {
    /** One endpoint: gets the request, returns the reply body (JSON text). */
    public interface Handler {
        String handle(Request request) throws JSONException;
    }

    /** What a handler sees of a request. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;

        Request(String method, String path, Map<String, String> query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public String param(String name) {
            return query.get(name);
        }
    }

    private final JSONObject mData;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, Handler> mHandlers = new HashMap<>();
    private HttpServer mServer;

    public ShopServer(File dataFile) throws IOException, JSONException {
        this(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public ShopServer(String dataJson) throws JSONException {
        mData = new JSONObject(dataJson);
        JSONArray products = mData.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            mProducts.put(p.getString("product_id"), p);
        }
        mHandlers.put("/product/homepage", this::homePage);
        mHandlers.put("/setting", r -> new JSONObject()
                .put("qr_size", mData.optJSONObject("settings").optInt("qr_size", 100)).toString());
        mHandlers.put("/category/homepage", this::category);
        mHandlers.put("/gift/count", this::giftCount);
        mHandlers.put("/rec/eid", r -> new JSONObject()
                .put("exp_id", "exp-" + Integer.toHexString(String.valueOf(r.param("did")).hashCode()))
                .toString());
    }

    /** Starts on 127.0.0.1; port 0 picks a free one. */
    public ShopServer start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::serve);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] reply;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/img/")) {
                reply = placeholderPng(path);
                type = "image/png";
            } else {
                Handler handler = mHandlers.get(path);
                if (handler == null) {
                    code = 404;
                    reply = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    Request request = new Request(exchange.getRequestMethod(), path,
                            parseQuery(exchange.getRequestURI().getRawQuery()), body);
                    String text = handler.handle(request).replace("\"/img/", "\"" + getBaseUrl() + "/img/");
                    reply = text.getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (JSONException | RuntimeException e) {
            code = 500;
            reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    /** A one-colour PNG whose colour follows the image name, so posters tell apart. */
    private static byte[] placeholderPng(String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 36, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (path.hashCode() & 0x7f7f7f);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The product records a list of ids names, in that order. */
    private JSONArray productsOf(JSONArray ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = mProducts.get(ids.getString(i));
            if (p != null) {
                list.put(p);
            }
        }
        return list;
    }

    /** GET /product/homepage: the home layers of the catalogue, products filled in. */
    private String homePage(Request r) throws JSONException {
        JSONArray layers = mData.getJSONArray("home");
        JSONArray categories = new JSONArray();
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            JSONObject category = new JSONObject(layer.toString());
            JSONArray products = productsOf(layer.optJSONArray("products"));
            category.put("products", products);
            category.put("total", products.length());
            categories.put(category);
        }
        return new JSONObject().put("categories", categories).toString();
    }

    /** GET /category/homepage?category=: one home layer with its products. */
    private String category(Request r) throws JSONException {
        JSONArray layers = mData.getJSONArray("home");
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if (layer.getString("id").equals(r.param("category"))) {
                JSONArray products = productsOf(layer.optJSONArray("products"));
                return new JSONObject().put("type", layer.getString("type")).put("id", layer.getString("id"))
                        .put("title", layer.getString("title")).put("total", products.length())
                        .put("products", products).put("parent", new JSONObject()
                                .put("banner", layer.optString("poster")).put("bg", layer.optString("poster")))
                        .toString();
            }
        }
        return new JSONObject().put("total", 0).put("products", new JSONArray()).toString();
    }

    /** GET /gift/count?uid=: the account's coupons, and how many of them are new. */
    private String giftCount(Request r) throws JSONException {
        JSONObject accounts = mData.optJSONObject("accounts");
        JSONObject account = accounts == null ? null : accounts.optJSONObject(String.valueOf(r.param("uid")));
        JSONArray gifts = account == null ? null : account.optJSONArray("gifts");
        int total = gifts == null ? 0 : gifts.length();
        int fresh = 0;
        for (int i = 0; i < total; i++) {
            if (gifts.getJSONObject(i).optBoolean("new")) {
                fresh++;
            }
        }
        return new JSONObject().put("new", fresh).put("total", total).toString();
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = new ShopServer(new File(args[0]))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stand-in shop server on " + server.getBaseUrl());
    }
}
