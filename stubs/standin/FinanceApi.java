/*
 * Stand-in shop API, finance products.
 * Part of the stand-in server (ShopServer). Its data (data/finance.json, key "finance"):
 * "parents" (finance category pages by parent id: title, banner/bg, categories [{name, products:
 * [finance product ids]}]), "products" (finance products in the detail page's shape, plus a
 * poster), "limits" (the bank limit table {version, providers}), "cards" (bound card by uid),
 * "capital" (assets by uid before the purchases made here) and "orders" (trade and earnings
 * records by uid). Replies of /financing/method are {head:{code,result,msg},body}.
 * A purchase needs a risk check that the wallet app passed: build_verification_request issues a
 * check, the wallet app (outside the shop: in tests walletAnswer stands in for it) answers it,
 * verify_payment_pwd accepts only a passed answer of that account, and purchase_fi spends one
 * accepted check and records the buy pending (order_status "P"); only a test's own call
 * (confirm) makes it succeed ("S"), after which it counts in the capital.
 * The wallet app's upgrade host ("wallet" in the data: package, versionCode, versionName): the
 * backup-IP list (/domain_ip/domain_ip.json, naming this server as the refresh host and its
 * address), the upgrade check (/app/upgrade) and the APK (/app/wallet.apk, stand-in bytes whose
 * MD5 the check states).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class FinanceApi {
    /** Records of one page of query_orders. */
    private static final int PAGE_SIZE = 10;

    /** The risk checks of each server (see register); weak, so a stopped test server goes. */
    private static final Map<ShopServer, Map<String, JSONObject>> CHECKS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private FinanceApi() {
    }

    static void register(ShopServer s) {
        // Risk checks by id: {uid, state}; state "issued" (sent to the wallet), "passed" or
        // "refused" (the wallet's answer), "verified" (postback accepted), "used" (spent by a buy).
        Map<String, JSONObject> checks = new ConcurrentHashMap<>();
        CHECKS.put(s, checks);
        ShopServer.Handler browse = s.handler("/product/category");
        s.route("/product/category", r -> {
            JSONObject parent = section(s, "parents").optJSONObject(String.valueOf(r.param("parent")));
            return parent != null ? category(s, parent) : browse.handle(r);
        });
        s.route("/financing/product/details", r -> detail(s, r.param("product")));
        s.route("/financing/company/elements/download", r -> new JSONObject()
                .put("version", section(s, "limits").optInt("version", 1))
                .put("url", s.getBaseUrl() + "/financing/limits.zip").toString());
        s.routeImage("/financing/limits.zip", r -> limitZip(s));
        s.route("/financing/method", r -> method(s, checks, r));
        s.route("/domain_ip/domain_ip.json", r -> {
            String host = "127.0.0.1:" + s.getPort();
            return new JSONArray().put(new JSONObject().put("domain", host).put("ips", new JSONArray().put(host)))
                    .toString();
        });
        s.route("/app/upgrade", r -> walletUpgrade(s, r.param("package"), r.param("versionCode")));
        s.routeImage("/app/wallet.apk", r -> walletApk(s));
    }

    /** The stand-in wallet APK of the newest version (not an installable package). */
    private static byte[] walletApk(ShopServer s) {
        JSONObject wallet = section(s, "wallet");
        return ("stand-in " + wallet.optString("package") + " " + wallet.optInt("versionCode"))
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The MD5 (hex) of the wallet APK the upgrade check offers. */
    public static String walletMd5(ShopServer s) {
        try {
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(walletApk(s));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * GET /app/upgrade?versionCode=&package=&deviceid=&platformid=: {code:1, data (APK url),
     * versionCode, versionName, md5} when the wallet has a newer version, else {code:2}.
     */
    private static String walletUpgrade(ShopServer s, String pkg, String versionCode) throws JSONException {
        JSONObject wallet = section(s, "wallet");
        int current;
        try {
            current = Integer.parseInt(String.valueOf(versionCode));
        } catch (NumberFormatException e) {
            current = 0;
        }
        if (!wallet.optString("package").equals(pkg) || current >= wallet.optInt("versionCode")) {
            return new JSONObject().put("code", 2).toString();
        }
        return new JSONObject().put("code", 1).put("data", s.getBaseUrl() + "/app/wallet.apk")
                .put("versionCode", wallet.getInt("versionCode")).put("versionName", wallet.optString("versionName"))
                .put("md5", walletMd5(s)).toString();
    }

    private static JSONObject section(ShopServer s, String name) {
        JSONObject finance = s.data.optJSONObject("finance");
        JSONObject section = finance == null ? null : finance.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static JSONObject product(ShopServer s, String idOrCode) throws JSONException {
        JSONArray list = s.data.getJSONObject("finance").getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            if (String.valueOf(p.getInt("product_id")).equals(idOrCode) || p.getString("product_code").equals(idOrCode)) {
                return p;
            }
        }
        return null;
    }

    /** GET /product/category?parent= of a finance page: its products as category tiles. */
    private static String category(ShopServer s, JSONObject parent) throws JSONException {
        JSONArray groups = new JSONArray();
        JSONArray categories = parent.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONArray ids = categories.getJSONObject(i).getJSONArray("products");
            JSONArray tiles = new JSONArray();
            for (int j = 0; j < ids.length(); j++) {
                JSONObject p = product(s, ids.getString(j));
                if (p != null) {
                    String id = String.valueOf(p.getInt("product_id"));
                    tiles.put(new JSONObject().put("product_id", id).put("id", id).put("product", id)
                            .put("name", p.getString("name")).put("desc", p.optString("introduce"))
                            .put("character", "wealth").put("has_child", 0).put("activity", "wealth")
                            .put("poster", p.optString("poster")).put("poster_url", p.optString("poster"))
                            .put("image_url", p.optString("poster")));
                }
            }
            groups.put(new JSONObject().put("name", categories.getJSONObject(i).getString("name"))
                    .put("products", tiles));
        }
        JSONObject head = new JSONObject().put("banner", parent.optString("banner")).put("bg", parent.optString("bg"))
                .put("banner_thumb", parent.optString("banner")).put("bg_thumb", parent.optString("bg"));
        return new JSONObject().put("parent", head).put("categories", groups).toString();
    }

    /** GET /financing/product/details?product=: the product itself, no head. */
    private static String detail(ShopServer s, String id) throws JSONException {
        JSONObject p = product(s, id);
        return p == null ? "{}" : p.toString();
    }

    /** The limit table as the app downloads it: a zip whose text entry is the providers list. */
    private static byte[] limitZip(ShopServer s) throws IOException {
        String providers = section(s, "limits").optJSONArray("providers").toString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("limit.txt"));
            zip.write(providers.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return out.toByteArray();
    }

    private static String reply(boolean ok, String msg, Object body) throws JSONException {
        JSONObject head = new JSONObject().put("code", ok ? "0000" : "9999").put("result", ok ? "ok" : "fail")
                .put("msg", msg);
        return new JSONObject().put("head", head).put("body", body == null ? JSONObject.NULL : body).toString();
    }

    /** GET /financing/method?method=...&uid=...: the account's finance calls. */
    private static String method(ShopServer s, Map<String, JSONObject> checks, ShopServer.Request r)
            throws JSONException {
        String uid = r.param("uid");
        String method = String.valueOf(r.param("method"));
        if (uid == null || uid.isEmpty()) {
            return reply(false, "未登录", null);
        }
        switch (method) {
            case "query_card_info": {
                JSONObject card = section(s, "cards").optJSONObject(uid);
                return card == null ? reply(false, "未绑定银行卡", null)
                        : reply(true, "", new JSONObject(card.toString()).put("mid", uid));
            }
            case "query_capital": {
                JSONObject base = section(s, "capital").optJSONObject(uid);
                double total = base == null ? 0 : base.optDouble("total_amount", 0);
                for (JSONObject o : orders(s, uid)) {
                    if ("P".equals(o.optString("fund_order_type")) && "S".equals(o.optString("order_status"))
                            && o.optBoolean("made_here")) {
                        total += Double.parseDouble(o.getString("amount"));
                    }
                }
                return reply(true, "", new JSONObject().put("mid", uid).put("total_amount", total)
                        .put("total_benefit", base == null ? 0 : base.optDouble("total_benefit", 0))
                        .put("yes_benefit", base == null ? 0 : base.optDouble("yes_benefit", 0)));
            }
            case "query_orders":
                return queryOrders(s, uid, r);
            case "build_verification_request": {
                String id = s.newId();
                checks.put(id, new JSONObject().put("uid", uid).put("state", "issued"));
                JSONObject data = new JSONObject().put("data", id).put("sign", sign(s, id))
                        .put("partnerId", "shop").put("pass", uid);
                return reply(true, "", new JSONObject().put("mid", uid).put("request_data", data));
            }
            case "verify_payment_pwd": {
                JSONObject check = checks.get(String.valueOf(r.param("responseData")));
                boolean ok = check != null && uid.equals(check.getString("uid"))
                        && "passed".equals(check.getString("state"));
                if (ok) {
                    check.put("state", "verified");
                }
                return reply(true, "", new JSONObject().put("mid", uid).put("verification_result", ok ? "true" : "false"));
            }
            case "purchase_fi":
                return purchase(s, checks, uid, r.param("productCode"), r.param("amount"));
            default:
                return reply(false, "unknown method", null);
        }
    }

    /** The signature of a check the stand-in issued (so a wallet answer can't name another one). */
    private static String sign(ShopServer s, String id) {
        return AccountApi.passToken(s, "check:" + id);
    }

    private static String purchase(ShopServer s, Map<String, JSONObject> checks, String uid, String code,
            String amountText) throws JSONException {
        JSONObject verified = null;
        for (JSONObject check : checks.values()) {
            if (uid.equals(check.getString("uid")) && "verified".equals(check.getString("state"))) {
                verified = check;
                break;
            }
        }
        if (verified == null) {
            return reply(false, "未通过风险校验", null);
        }
        JSONObject p = product(s, String.valueOf(code));
        int amount;
        try {
            amount = Integer.parseInt(String.valueOf(amountText));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (p == null || p.getInt("status") == 0) {
            return reply(false, "产品已售罄", null);
        }
        int start = p.getInt("start_amount");
        if (amount <= 0 || amount < start || (start > 0 && amount % start != 0)) {
            return reply(false, "购买金额不符合要求", null);
        }
        if (section(s, "cards").optJSONObject(uid) == null) {
            return reply(false, "未绑定银行卡", null);
        }
        verified.put("state", "used");
        String id = "F" + s.newId();
        JSONObject order = new JSONObject().put("business_id", id).put("product_code", p.getString("product_code"))
                .put("product_name", p.getString("name")).put("name", p.getString("name"))
                .put("amount", String.valueOf(amount)).put("fund_order_type", "P").put("fund_type", "FI")
                .put("order_status", "P").put("time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()))
                .put("made_here", true);
        ordersArray(s, uid).put(order);
        return reply(true, "", new JSONObject().put("business_id", id).put("status", "P"));
    }

    /** query_orders: the records whose type and status are in the lists asked for, one page. */
    private static String queryOrders(ShopServer s, String uid, ShopServer.Request r) throws JSONException {
        List<String> types = Arrays.asList(String.valueOf(r.param("fundOrderType")).split(","));
        List<String> states = Arrays.asList(String.valueOf(r.param("orderStatus")).split(","));
        int page;
        try {
            page = Math.max(1, Integer.parseInt(r.param("start")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        JSONArray matching = new JSONArray();
        List<JSONObject> all = orders(s, uid);
        // newest first
        for (int i = all.size() - 1; i >= 0; i--) {
            JSONObject o = all.get(i);
            if (types.contains(o.optString("fund_order_type")) && states.contains(o.optString("order_status"))) {
                matching.put(o);
            }
        }
        JSONArray pageList = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < matching.length() && i < page * PAGE_SIZE; i++) {
            pageList.put(matching.get(i));
        }
        return reply(true, "", new JSONObject().put("orders", pageList));
    }

    private static synchronized JSONArray ordersArray(ShopServer s, String uid) throws JSONException {
        JSONObject all = s.data.getJSONObject("finance").optJSONObject("orders");
        if (all == null) {
            all = new JSONObject();
            s.data.getJSONObject("finance").put("orders", all);
        }
        if (!all.has(uid)) {
            all.put(uid, new JSONArray());
        }
        return all.getJSONArray(uid);
    }

    private static List<JSONObject> orders(ShopServer s, String uid) throws JSONException {
        JSONArray list = ordersArray(s, uid);
        List<JSONObject> out = new java.util.ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            out.add(list.getJSONObject(i));
        }
        return out;
    }

    /**
     * Stands in for the wallet app's risk check (an outside app): its answer to the check named
     * in the request data the shop handed it, passed or not. Returns the responseData the wallet
     * hands back to the shop (null when the request data names no check of this server).
     */
    public static String walletAnswer(ShopServer s, String requestData, boolean passed) throws JSONException {
        JSONObject request = new JSONObject(requestData);
        String id = request.optString("data");
        JSONObject check = CHECKS.get(s).get(id);
        if (check == null || !sign(s, id).equals(request.optString("sign"))) {
            return null;
        }
        check.put("state", passed ? "passed" : "refused");
        return id;
    }

    /** The buys the account made here (newest last): {business_id, product_code, amount, order_status ...}. */
    public static JSONArray purchases(ShopServer s, String uid) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject o : orders(s, uid)) {
            if (o.optBoolean("made_here")) {
                out.put(o);
            }
        }
        return out;
    }

    /** The test's own call: the pending buy succeeds. Nothing in the app can make this call. */
    public static void confirm(ShopServer s, String uid, String businessId) throws JSONException {
        for (JSONObject o : orders(s, uid)) {
            if (businessId.equals(o.optString("business_id"))) {
                o.put("order_status", "S");
            }
        }
    }
}
