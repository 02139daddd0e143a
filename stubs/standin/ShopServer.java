/*
 * Stand-in for the shop's servers (the shop API and the image host), for runs and tests on this
 * machine only. A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) that answers the
 * paths the app's request classes send, in the reply shapes their parsers read, computed from a
 * catalogue loaded from a JSON data file (see data/shop.json) plus the state that the calls
 * create. Posters named "/img/<name>.png" are served as generated one-colour placeholders.
 * The data file may name more files in "include" (paths relative to it); their top-level keys
 * are added. Each area of the API registers its paths in its own class (HomeApi, AccountApi ...),
 * over the shared state kept here.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

public class ShopServer {
    /** One endpoint: gets the request, returns the reply body (JSON text). */
    public interface Handler {
        String handle(Request request) throws JSONException;
    }

    /** One endpoint that answers a PNG image. */
    public interface ImageHandler {
        byte[] handle(Request request) throws IOException;
    }

    /** What a handler sees of a request. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        /** The request headers (names case-insensitive), e.g. the sign-in cookies. */
        public final com.sun.net.httpserver.Headers headers;

        Request(String method, String path, Map<String, String> query, String body,
                com.sun.net.httpserver.Headers headers) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.headers = headers;
        }

        public String param(String name) {
            return query.get(name);
        }
    }

    /** The catalogue: the data file with its includes; areas may keep state in it. */
    public final JSONObject data;
    /** Catalogue products by product_id. */
    public final Map<String, JSONObject> products = new LinkedHashMap<>();
    /**
     * Orders by order id, shared by the areas: {order_id, uid, status ("unpaid", "paid",
     * "cancelled", "refunding" ...), items: [{product_id, name, price, num}], amount, address,
     * add_time (epoch seconds)}. Created unpaid; only markPaid (a test's own call) pays one.
     */
    public final Map<String, JSONObject> orders = new ConcurrentHashMap<>();
    /**
     * Carts by uid (anonymous carts by device id), shared by the detail and cart areas: a list of
     * items {product_id, goods_id, item_id, name, price, num, image_url}.
     */
    public final Map<String, JSONArray> carts = new ConcurrentHashMap<>();
    /**
     * Coupons by account uid, shared by the areas: [{couponId, couponName, value, usableRange,
     * endTime (epoch seconds, text), used}]. Break-eggs draws add to it; /coupon/list (BrowseApi)
     * lists it.
     */
    public final Map<String, JSONArray> coupons = new ConcurrentHashMap<>();
    /** The paths asked for, in order: what reached the stand-in. */
    public final List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Handler> mHandlers = new ConcurrentHashMap<>();
    /** Endpoints that answer an image (PNG bytes) instead of JSON text, e.g. a captcha. */
    private final Map<String, ImageHandler> mImages = new ConcurrentHashMap<>();
    private final AtomicLong mIds = new AtomicLong(System.currentTimeMillis() / 1000 * 100);
    private HttpServer mServer;

    public ShopServer(File dataFile) throws IOException, JSONException {
        data = readJson(dataFile);
        JSONArray includes = data.optJSONArray("include");
        for (int i = 0; includes != null && i < includes.length(); i++) {
            JSONObject part = readJson(new File(dataFile.getParentFile(), includes.getString(i)));
            for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, part.get(key));
            }
        }
        JSONArray list = data.optJSONArray("products");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            products.put(p.getString("product_id"), p);
        }
        HomeApi.register(this);
        AccountApi.register(this);
        BrowseApi.register(this);
        DetailApi.register(this);
        CartApi.register(this);
        PayApi.register(this);
        OrderApi.register(this);
        MiOneApi.register(this);
        FinanceApi.register(this);
        SalesApi.register(this);
        BackgroundApi.register(this);
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    /** Answers the path with the handler. */
    public void route(String path, Handler handler) {
        mHandlers.put(path, handler);
    }

    /** Answers the path with a PNG image from the handler. */
    public void routeImage(String path, ImageHandler handler) {
        mImages.put(path, handler);
    }

    /**
     * The handler routed for the path (null when none), so an area registered later can wrap
     * the reply of an earlier one's endpoint that it extends.
     */
    public Handler handler(String path) {
        return mHandlers.get(path);
    }

    /** A new unique id (orders, addresses ...). */
    public String newId() {
        return String.valueOf(mIds.incrementAndGet());
    }

    /** The test's own call: the order is paid. Nothing in the app can make this call. */
    public void markPaid(String orderId) throws JSONException {
        orders.get(orderId).put("status", "paid");
    }

    /** The reply envelope {header:{code,desc,info},body} most shop parsers read. */
    public static String envelope(int code, String desc, Object body) throws JSONException {
        return envelope(code, desc, "", body);
    }

    /** The same, with the header's info (a message or value the screen reads there). */
    public static String envelope(int code, String desc, String info, Object body) throws JSONException {
        JSONObject header = new JSONObject().put("code", code).put("desc", desc).put("info", info);
        return new JSONObject().put("header", header).put("body", body == null ? JSONObject.NULL : body).toString();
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
        served.add(path);
        byte[] reply;
        int code = 200;
        String type = "application/json; charset=utf-8";
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            if (path.startsWith("/img/")) {
                reply = placeholderPng(path);
                type = "image/png";
            } else if (mImages.containsKey(path)) {
                reply = mImages.get(path).handle(new Request(exchange.getRequestMethod(), path,
                        parseQuery(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders()));
                type = "image/png";
            } else {
                Handler handler = mHandlers.get(path);
                if (handler == null) {
                    code = 404;
                    reply = "{}".getBytes(StandardCharsets.UTF_8);
                } else {
                    Request request = new Request(exchange.getRequestMethod(), path,
                            parseQuery(exchange.getRequestURI().getRawQuery()), body,
                            exchange.getRequestHeaders());
                    // org.json may write "/" as "\/": both spellings of a poster path are made absolute
                    String text = handler.handle(request).replace("\"/img/", "\"" + getBaseUrl() + "/img/")
                            .replace("\"\\/img\\/", "\"" + getBaseUrl() + "/img/");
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

    /**
     * A one-colour PNG whose colour follows the image name, so posters tell apart. Package-private:
     * areas that state an image's checksum (BackgroundApi) compute it from these bytes.
     */
    static byte[] placeholderPng(String path) throws IOException {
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

    /** The account's coupons (see coupons), created empty on first use. */
    public JSONArray couponsOf(String uid) {
        return coupons.computeIfAbsent(uid, k -> new JSONArray());
    }

    /** The product records a list of ids names, in that order. */
    public JSONArray productsOf(JSONArray ids) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject p = products.get(ids.getString(i));
            if (p != null) {
                list.put(p);
            }
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        ShopServer server = new ShopServer(new File(args[0]))
                .start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("stand-in shop server on " + server.getBaseUrl());
    }
}
