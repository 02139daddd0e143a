/*
 * Stand-in shop API, JD fulfilment, crowd funding and flash sales.
 * Part of the stand-in server (ShopServer).
 *
 * Settings and catalogue in data/sales.json "sales":
 * - flash_sales: [{gid, product_id, price, start_time, end_time (epoch seconds), stock}], the
 *   timed sales that HDActivity queues for (/product/hd); a grab takes one of the stock, and a
 *   sale with none left answers as ended.
 * - booked_status: the status text a waiting booking shows; sms_code: the code /favorate/verify
 *   "sends"; account_tels: uid to the account's phone.
 * Bookings (/favorate/add, kept by id) pay nothing: a booking waits for its sale.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class SalesApi {
    private final ShopServer s;
    private final JSONObject conf;
    /** Flash sales by gid (their stock counts down as they are grabbed). */
    private final Map<String, JSONObject> mSales = new ConcurrentHashMap<>();
    /** Auto flash-sale bookings by id. */
    private final Map<String, JSONObject> mBookings = new ConcurrentHashMap<>();

    private SalesApi(ShopServer s) throws JSONException {
        this.s = s;
        JSONObject c = s.data.optJSONObject("sales");
        conf = c == null ? new JSONObject() : c;
        JSONArray sales = conf.optJSONArray("flash_sales");
        for (int i = 0; sales != null && i < sales.length(); i++) {
            mSales.put(sales.getJSONObject(i).getString("gid"), sales.getJSONObject(i));
        }
    }

    static void register(ShopServer s) throws JSONException {
        SalesApi api = new SalesApi(s);
        s.route("/product/hd", api::hd);
        s.route("/favorate/list", api::bookingList);
        s.route("/favorate/view", api::bookingView);
        s.route("/favorate/del", api::bookingDelete);
        s.route("/favorate/refresh", api::bookingRefresh);
        s.route("/favorate/verify", api::bookingVerify);
        s.route("/favorate/add", api::bookingAdd);
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * GET /product/hd?gid&uid&operator (province, city, district when the sale asks an address).
     * hdinfo: {start_time, stime, status: {gid: {hdstart, hdstop, reg}}}, hdstart once the start
     * time is reached, hdstop after the end time; reg for a signed-in account. hdget:
     * {passed, interval, hdstart, hdstop}: passed takes one of the stock; with none left the
     * sale answers as ended (hdstart false, hdstop true).
     */
    private String hd(ShopServer.Request r) throws JSONException {
        JSONObject sale = mSales.get(String.valueOf(r.param("gid")));
        String uid = r.param("uid");
        boolean reg = uid != null && !uid.isEmpty() && !"null".equals(uid);
        if ("hdinfo".equals(r.param("operator"))) {
            JSONObject status = new JSONObject();
            if (sale != null) {
                status.put(sale.getString("gid"), new JSONObject()
                        .put("hdstart", now() >= sale.optLong("start_time"))
                        .put("hdstop", now() >= sale.optLong("end_time", Long.MAX_VALUE))
                        .put("reg", reg));
            }
            return new JSONObject().put("start_time", String.valueOf(sale == null ? 0 : sale.optLong("start_time")))
                    .put("stime", String.valueOf(now())).put("status", status).toString();
        }
        if (!"hdget".equals(r.param("operator")) || sale == null || !reg) {
            return new JSONObject().put("passed", false).put("interval", 0).toString();
        }
        boolean started = now() >= sale.optLong("start_time");
        boolean ended = now() >= sale.optLong("end_time", Long.MAX_VALUE);
        synchronized (sale) {
            if (started && !ended && sale.optInt("stock") > 0) {
                sale.put("stock", sale.optInt("stock") - 1);
                return new JSONObject().put("passed", true).put("hdstart", true).put("hdstop", false).toString();
            }
        }
        boolean soldOut = sale.optInt("stock") <= 0;
        return new JSONObject().put("passed", false).put("interval", conf.optInt("grab_interval", 10))
                .put("hdstart", started && !ended && !soldOut).put("hdstop", ended || soldOut).toString();
    }

    private JSONObject booking(ShopServer.Request r) {
        JSONObject b = mBookings.get(String.valueOf(r.param("id")));
        return b != null && b.optString("uid").equals(r.param("uid")) ? b : null;
    }

    /** GET /favorate/list?uid: {body: {data: [{id, product_name, amount, status, create_time}]}}. */
    private String bookingList(ShopServer.Request r) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject b : mBookings.values()) {
            if (b.optString("uid").equals(r.param("uid"))) {
                JSONObject p = s.products.get(b.optString("product_id"));
                JSONObject sale = mSales.get(b.optString("gid"));
                list.put(new JSONObject().put("id", b.getString("id"))
                        .put("product_name", p == null ? "" : p.optString("name"))
                        .put("amount", sale == null ? "" : sale.optString("price"))
                        .put("status", b.optString("status")).put("create_time", b.optString("create_time")));
            }
        }
        return ShopServer.envelope(0, "", new JSONObject().put("data", list));
    }

    /**
     * GET /favorate/view?uid&id: the booking as ViewOrderResponse reads it; order_id stays empty
     * while the booking has produced no order (the screen then offers to delete it).
     */
    private String bookingView(ShopServer.Request r) throws JSONException {
        JSONObject b = booking(r);
        if (b == null) {
            return ShopServer.envelope(5001, "预约不存在", null);
        }
        JSONObject p = s.products.get(b.optString("product_id"));
        JSONObject sale = mSales.get(b.optString("gid"));
        String price = sale == null ? "" : sale.optString("price");
        JSONObject a = b.optJSONObject("address");
        a = a == null ? new JSONObject() : a;
        JSONArray products = new JSONArray().put(new JSONObject()
                .put("product_name", p == null ? "" : p.optString("name")).put("goods_id", b.optString("gid"))
                .put("product_count", 1).put("price", price).put("subtotal", price)
                .put("image_url", p == null ? "" : p.optString("image_url")));
        return ShopServer.envelope(0, "", new JSONObject().put("order_id", b.optString("order_id"))
                .put("add_time", b.optString("create_time")).put("order_status", b.optString("order_status", "1"))
                .put("order_status_info", new JSONObject().put("info", b.optString("status")))
                .put("province", new JSONObject().put("id", a.optString("province_id")).put("name", a.optString("province_name")))
                .put("city", new JSONObject().put("id", a.optString("city_id")).put("name", a.optString("city_name")))
                .put("district", new JSONObject().put("id", a.optString("district_id")).put("name", a.optString("district_name")))
                .put("consignee", a.optString("consignee")).put("tel", a.optString("tel"))
                .put("address", a.optString("address")).put("best_time", b.optString("best_time"))
                .put("goods_amount", price).put("product", products));
    }

    /** GET /favorate/del?uid&id: the booking is dropped. */
    private String bookingDelete(ShopServer.Request r) throws JSONException {
        JSONObject b = booking(r);
        if (b == null) {
            return ShopServer.envelope(5001, "预约不存在", null);
        }
        mBookings.remove(b.getString("id"));
        return ShopServer.envelope(0, "", null);
    }

    /** GET /favorate/refresh?uid&id: a booking whose withhold failed (order_status 5) waits again. */
    private String bookingRefresh(ShopServer.Request r) throws JSONException {
        JSONObject b = booking(r);
        if (b == null) {
            return ShopServer.envelope(5001, "预约不存在", null);
        }
        b.put("order_status", "1").put("status", conf.optString("booked_status", "预约中"));
        return ShopServer.envelope(0, "", null);
    }

    /**
     * /favorate/verify?uid&pid&tel: sends (nowhere) the booking's SMS code, which is
     * conf "sms_code"; answers the account's phone {account_tel}.
     */
    private String bookingVerify(ShopServer.Request r) throws JSONException {
        JSONObject tels = conf.optJSONObject("account_tels");
        return ShopServer.envelope(0, "", new JSONObject().put("account_tel",
                tels == null ? "" : tels.optString(String.valueOf(r.param("uid")))));
    }

    /**
     * POST /favorate/add?uid, body {address_id, best_time, gid, invoice_title, invoice_type, pid,
     * verify_code, tel}: a booking of the flash sale gid to one of the account's addresses, when
     * the code is the one sent.
     */
    private String bookingAdd(ShopServer.Request r) throws JSONException {
        JSONObject in = new JSONObject(r.body == null || r.body.isEmpty() ? "{}" : r.body);
        if (!in.optString("verify_code").equals(conf.optString("sms_code"))) {
            return ShopServer.envelope(5010, "验证码错误", null);
        }
        JSONObject sale = mSales.get(in.optString("gid"));
        if (sale == null) {
            return ShopServer.envelope(5011, "商品不可预约", null);
        }
        // the address from the account's address book (the cart area's /address/list)
        JSONObject address = null;
        JSONArray book = new JSONObject(s.handler("/address/list").handle(new ShopServer.Request("GET",
                "/address/list", Map.of("uid", String.valueOf(r.param("uid"))), "", null))).optJSONArray("body");
        for (int i = 0; book != null && i < book.length(); i++) {
            if (book.getJSONObject(i).optString("address_id").equals(in.optString("address_id"))) {
                address = book.getJSONObject(i);
            }
        }
        if (address == null) {
            return ShopServer.envelope(5012, "收货地址无效", null);
        }
        String id = s.newId();
        mBookings.put(id, new JSONObject().put("id", id).put("uid", r.param("uid")).put("address", address)
                .put("product_id", sale.optString("product_id")).put("gid", sale.getString("gid"))
                .put("status", conf.optString("booked_status", "预约中")).put("order_status", "1")
                .put("best_time", in.optString("best_time")).put("tel", in.optString("tel"))
                .put("address_id", in.optString("address_id")).put("create_time", String.valueOf(now())));
        return ShopServer.envelope(0, "", null);
    }
}
