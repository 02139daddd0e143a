/*
 * Stand-in shop API, JD fulfilment, crowd funding and flash sales.
 * Part of the stand-in server (ShopServer).
 *
 * Settings and catalogue in data/sales.json "sales":
 * - flash_sales: [{gid, product_id, price, start_time, end_time (epoch seconds), stock}], the
 *   timed sales that HDActivity queues for (/product/hd); a grab takes one of the stock, and a
 *   sale with none left answers as ended.
 * - jd_products: {goods id: {product_id, sku, jd_price, stock}}, the goods JD fulfils; while JD
 *   has one in stock, its detail offers it at jd_price (jd_status 1), order views name its sku and
 *   pay answers enable JD for an order holding it (jdInStock, jdPayable);
 *   jd_areas: ["province_city_district"], the regions (by the shop's region ids) JD delivers to;
 *   jd_freight. JD orders go into ShopServer.orders (unpaid) with jd_order_id, jd_address (the
 *   region "p_c_d_t") and each item's jd_sku once submitted (see OrderApi); a submit takes the JD stock.
 * - crowdfunding: {product_id: {gid, summary, start, end (epoch seconds), target_fee,
 *   target_count, saled_fee, saled_count, insurance}}, the crowd-funding projects; their detail
 *   (/product/view) gets pay "crowdfunding" and the project with its progress (saled_fee in
 *   percent of target_fee). A backing is checked out and submitted through the cart area (the
 *   project's goods as the account's cart) and raises saled_fee and saled_count at once (a
 *   pledge; its order stays unpaid, crowdfunding true).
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
        ShopServer.Handler view = s.handler("/product/view");
        s.route("/product/view", r -> api.cfView(r, view.handle(r)));
        s.route("/crowdfunding/order/checkout", r -> s.handler("/product/checkout").handle(r));
        s.route("/crowdfunding/order/coupon", r -> ShopServer.envelope(0, "", new JSONArray()));
        s.route("/crowdfunding/order/submit", api::cfSubmit);
        s.route("/jd/mi_order", api::jdBuy);
        s.route("/jd/view_order", api::jdViewOrder);
        s.route("/jd/anonymous/view_order", api::jdViewOrder);
        s.route("/jd/product2", api::jdProduct);
        s.route("/jd/submit_order", api::jdSubmit);
        s.route("/jd/cancel_order", api::jdCancel);
        s.route("/jd/anonymous/cancel_order", api::jdCancel);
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
     * GET /favorate/view?uid&id: the booking as ViewOrderResponse reads it, its delivery time and
     * invoice type as the texts orders.json "best_times" and "invoice_types" give their values;
     * order_id stays empty while the booking has produced no order (the screen then offers to
     * delete it).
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
        JSONObject orders = s.data.optJSONObject("orders");
        JSONObject times = orders == null ? null : orders.optJSONObject("best_times");
        String time = b.optString("best_time");
        JSONObject types = orders == null ? null : orders.optJSONObject("invoice_types");
        String type = b.optString("invoice_type");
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
                .put("address", a.optString("address")).put("best_time", times == null ? time : times.optString(time, time))
                .put("invoice_title", b.optString("invoice_title")).put("invoice_type", type)
                .put("invoice_type_name", types == null ? type : types.optString(type, type))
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
                .put("invoice_type", in.optString("invoice_type")).put("invoice_title", in.optString("invoice_title"))
                .put("address_id", in.optString("address_id")).put("create_time", String.valueOf(now())));
        return ShopServer.envelope(0, "", null);
    }

    // ---- crowd funding -----------------------------------------------------------------------

    private JSONObject project(String pid) {
        JSONObject all = conf.optJSONObject("crowdfunding");
        return all == null || pid == null ? null : all.optJSONObject(pid);
    }

    /** The detail of a crowd-funding product, with its project as it stands. */
    private String cfView(ShopServer.Request r, String detail) throws JSONException {
        JSONObject p = project(r.param("product"));
        if (p == null) {
            return detail;
        }
        JSONObject d = new JSONObject(detail);
        synchronized (p) {
            long now = now();
            JSONObject cf = new JSONObject(p.toString());
            cf.put("progress", p.optInt("target_fee") == 0 ? 0 : p.optInt("saled_fee") * 100 / p.optInt("target_fee"))
                    .put("status", now < p.optLong("start") ? 1 : now >= p.optLong("end") ? 2 : 0);
            d.put("pay", "crowdfunding").put("crowdfunding", cf);
        }
        return d.toString();
    }

    /**
     * GET /crowdfunding/order/submit?uid&gid&consumption&addressId&bestTime&invoiceType ...: the
     * backing, submitted as the cart area's order of the checked-out goods; raises the project;
     * answers {body: {oid, amount, pay, shipment, productMoney}}.
     */
    private String cfSubmit(ShopServer.Request r) throws JSONException {
        JSONObject project = null;
        String pid = null;
        JSONObject all = conf.optJSONObject("crowdfunding");
        for (java.util.Iterator<String> k = all == null ? java.util.Collections.<String>emptyIterator() : all.keys(); k.hasNext(); ) {
            String key = k.next();
            if (all.getJSONObject(key).optString("gid").equals(r.param("gid"))) {
                pid = key;
                project = all.getJSONObject(key);
            }
        }
        if (project == null || now() < project.optLong("start") || now() >= project.optLong("end")) {
            return ShopServer.envelope(6001, "众筹未在进行中", null);
        }
        JSONObject reply = new JSONObject(s.handler("/order/submit").handle(r));
        if (reply.getJSONObject("header").getInt("code") != 0) {
            return reply.toString();
        }
        JSONObject order = s.orders.get(reply.getString("body"));
        order.put("crowdfunding", true).put("project", pid);
        synchronized (project) {
            project.put("saled_count", project.optInt("saled_count") + Math.max(1, parseInt(r.param("consumption"))))
                    .put("saled_fee", project.optInt("saled_fee") + (int) Double.parseDouble(order.optString("amount", "0")));
        }
        return ShopServer.envelope(0, "", new JSONObject().put("oid", order.getString("order_id"))
                .put("amount", order.optString("amount")).put("pay", r.param("pay"))
                .put("shipment", order.optString("shipment", "0")).put("productMoney", order.optString("amount"))
                .put("data", ""));
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 1;
        }
    }

    // ---- JD fulfilment -----------------------------------------------------------------------

    private JSONObject jdGoods(String gid) {
        JSONObject all = conf.optJSONObject("jd_products");
        return all == null ? null : all.optJSONObject(String.valueOf(gid));
    }

    /** The JD goods of the id while JD has it in stock, or null: the other areas' JD offers. */
    static JSONObject jdInStock(ShopServer s, String gid) {
        JSONObject sales = s.data.optJSONObject("sales");
        JSONObject all = sales == null ? null : sales.optJSONObject("jd_products");
        JSONObject g = all == null ? null : all.optJSONObject(String.valueOf(gid));
        return g != null && g.optInt("stock") > 0 ? g : null;
    }

    /** Whether JD has one of the lines' goods (goods_id) in stock: the order may be paid through JD. */
    static boolean jdPayable(ShopServer s, JSONArray lines) {
        for (int i = 0; lines != null && i < lines.length(); i++) {
            if (jdInStock(s, lines.optJSONObject(i).optString("goods_id")) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * POST /jd/mi_order[?uid] {address, province/city/district {id, name}, consignee, tel,
     * zipcode, product: [{goods_id, product_count, product_name, subtotal}], goods_amount,
     * shipment_expense, best_time, invoice_type, invoice_title ...}: an order to be fulfilled by JD
     * (no shop order behind it), unpaid, with the shipment, delivery time and invoice sent; answers {id}.
     */
    private String jdBuy(ShopServer.Request r) throws JSONException {
        JSONObject in = new JSONObject(r.body);
        JSONArray items = new JSONArray();
        JSONArray products = in.optJSONArray("product");
        double amount = 0;
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            JSONObject g = jdGoods(p.optString("goods_id"));
            int num = p.optInt("product_count", 1);
            amount += Double.parseDouble(p.optString("subtotal", "0"));
            items.put(new JSONObject().put("product_id", g == null ? "" : g.optString("product_id"))
                    .put("goods_id", p.optString("goods_id")).put("name", p.optString("product_name"))
                    .put("price", String.valueOf(Double.parseDouble(p.optString("subtotal", "0")) / num)
                            .replaceAll("\\.0$", ""))
                    .put("num", num));
        }
        JSONObject address = new JSONObject().put("consignee", in.optString("consignee"))
                .put("tel", in.optString("tel")).put("address", in.optString("address"))
                .put("zipcode", in.optString("zipcode"));
        for (String level : new String[] {"province", "city", "district"}) {
            JSONObject o = in.optJSONObject(level);
            address.put(level + "_id", o == null ? "" : o.optString("id")).put(level + "_name", o == null ? "" : o.optString("name"));
        }
        String id = s.newId();
        String uid = r.param("uid");
        s.orders.put(id, new JSONObject().put("order_id", id).put("uid", uid == null ? JSONObject.NULL : uid)
                .put("status", "unpaid").put("items", items).put("amount", String.valueOf(amount).replaceAll("\\.0$", ""))
                .put("address", address).put("add_time", System.currentTimeMillis() / 1000)
                .put("device_id", in.optString("deviceId")).put("shipment", in.optString("shipment_expense"))
                .put("best_time", in.optString("best_time")).put("invoice_type", in.optString("invoice_type"))
                .put("invoice_title", in.optString("invoice_title")));
        return new JSONObject().put("id", id).toString();
    }

    /**
     * GET /jd/view_order?uid&orderId (and /jd/anonymous/view_order without uid): the JD buy's
     * order as ViewOrderResponse reads it.
     */
    private String jdViewOrder(ShopServer.Request r) throws JSONException {
        JSONObject o = s.orders.get(String.valueOf(r.param("orderId")));
        if (o == null || !(r.path.contains("anonymous") ? o.isNull("uid") : o.optString("uid").equals(r.param("uid")))) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        JSONObject view = PayApi.orderView(s, o);
        JSONObject a = o.getJSONObject("address");
        for (String level : new String[] {"province", "city", "district"}) {
            view.put(level, new JSONObject().put("id", a.optString(level + "_id")).put("name", a.optString(level + "_name")));
        }
        return ShopServer.envelope(0, "", view);
    }

    /** The JD area id "p_c_d" of the region ids, its first level JD doesn't deliver to as "0". */
    private String jdArea(String province, String city, String district) {
        String[] ids = {province, city, district};
        JSONArray areas = conf.optJSONArray("jd_areas");
        String matched = "";
        for (int level = 0; level < ids.length; level++) {
            String prefix = matched + (level > 0 ? "_" : "") + ids[level];
            boolean known = false;
            for (int i = 0; areas != null && i < areas.length(); i++) {
                String a = areas.optString(i);
                known |= a.equals(prefix) || a.startsWith(prefix + "_");
            }
            if (!known) {
                StringBuilder out = new StringBuilder(matched);
                for (int j = level; j < ids.length; j++) {
                    out.append(j > 0 ? "_" : "").append("0");
                }
                return out.toString();
            }
            matched = prefix;
        }
        return matched;
    }

    /**
     * POST /jd/product2 {province, city, country, [town], addrType, address, [phonenum], itemList:
     * [{gid, num}]}: resultCode "1001" with resultData {jdOrderId, miOrderId} while the phone has
     * an unpaid JD order of the goods (it must be cancelled first); else {resultCode "0000", result: [{areaId, areaName, goodsId, skuId, jdPrice,
     * stockStateId (33 in stock, 34 not)}], desc, freight}; areaId has "0" from the first level
     * JD doesn't deliver to.
     */
    private String jdProduct(ShopServer.Request r) throws JSONException {
        JSONObject in = new JSONObject(r.body);
        JSONObject pending = jdPending(in.optString("phonenum"), in.optJSONArray("itemList"));
        if (pending != null) {
            return new JSONObject().put("resultCode", "1001").put("resultMessage", "该商品已有待支付的京东订单")
                    .put("resultData", new JSONObject().put("jdOrderId", pending.getString("jd_order_id"))
                            .put("miOrderId", pending.getString("order_id"))).toString();
        }
        String area = jdArea(in.optString("province"), in.optString("city"), in.optString("country"));
        JSONArray result = new JSONArray();
        JSONArray list = in.optJSONArray("itemList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            JSONObject g = jdGoods(item.optString("gid"));
            result.put(new JSONObject().put("areaId", area).put("areaName", in.optString("address"))
                    .put("goodsId", item.optString("gid")).put("skuId", g == null ? 0 : g.optInt("sku"))
                    .put("jdPrice", g == null ? "0" : g.optString("jd_price"))
                    .put("stockStateId", g != null && g.optInt("stock") >= item.optInt("num", 1) ? 33 : 34));
        }
        return new JSONObject().put("resultCode", "0000").put("result", result)
                .put("desc", conf.optString("jd_desc")).put("freight", conf.optString("jd_freight", "0")).toString();
    }

    /**
     * POST /jd/submit_order {itemList: [{sku, num}], oid, province, city, country, [town], addr,
     * mobile ...}: the order goes to JD, which takes the stock and keeps its region "p_c_d_t" (town
     * "0" when none was sent); answers {result: {jdOrderId,
     * orderPrice, freight}} ({result: null} when the order or stock is missing).
     */
    private String jdSubmit(ShopServer.Request r) throws JSONException {
        JSONObject in = new JSONObject(r.body);
        JSONObject o = s.orders.get(in.optString("oid"));
        JSONArray list = in.optJSONArray("itemList");
        if (o == null || list == null || list.length() == 0 || o.has("jd_order_id")) {
            return new JSONObject().put("result", JSONObject.NULL).toString();
        }
        JSONObject all = conf.optJSONObject("jd_products");
        synchronized (conf) {
            double price = 0;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                for (java.util.Iterator<String> k = all.keys(); k.hasNext(); ) {
                    JSONObject g = all.getJSONObject(k.next());
                    if (g.optInt("sku") == item.optInt("sku")) {
                        if (g.optInt("stock") < item.optInt("num")) {
                            return new JSONObject().put("result", JSONObject.NULL).toString();
                        }
                        price += item.optInt("num") * Double.parseDouble(g.optString("jd_price"));
                    }
                }
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject g = jdGoods(items.getJSONObject(i).optString("goods_id"));
                for (int j = 0; g != null && j < list.length(); j++) {
                    if (g.optInt("sku") == list.getJSONObject(j).optInt("sku")) {
                        g.put("stock", g.optInt("stock") - list.getJSONObject(j).optInt("num"));
                        items.getJSONObject(i).put("jd_sku", String.valueOf(g.optInt("sku")));
                    }
                }
            }
            String jdOrderId = "jd" + s.newId();
            o.put("jd_order_id", jdOrderId).put("jd_address", in.optString("province") + "_" + in.optString("city")
                    + "_" + in.optString("country") + "_" + in.optString("town", "0"));
            return new JSONObject().put("result", new JSONObject().put("jdOrderId", jdOrderId)
                    .put("orderPrice", price).put("freight", Double.parseDouble(conf.optString("jd_freight", "0"))))
                    .toString();
        }
    }

    /** The unpaid order sent to JD for the phone that holds one of the goods, or null. */
    private JSONObject jdPending(String tel, JSONArray list) throws JSONException {
        for (JSONObject o : s.orders.values()) {
            JSONObject a = o.optJSONObject("address");
            if (!o.has("jd_order_id") || !"unpaid".equals(o.optString("status")) || a == null
                    || tel.isEmpty() || !tel.equals(a.optString("tel"))) {
                continue;
            }
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                for (int j = 0; list != null && j < list.length(); j++) {
                    if (items.getJSONObject(i).optString("goods_id").equals(list.getJSONObject(j).optString("gid"))) {
                        return o;
                    }
                }
            }
        }
        return null;
    }

    /**
     * GET /jd/cancel_order?uid&miOrderId&jdOrderId (and /jd/anonymous/cancel_order without uid):
     * an unpaid JD order is cancelled and its goods go back to JD's stock; {resultCode "0002"}
     * when done, "0003" when not.
     */
    private String jdCancel(ShopServer.Request r) throws JSONException {
        JSONObject o = s.orders.get(String.valueOf(r.param("miOrderId")));
        boolean owner = o != null && (r.path.contains("anonymous") ? o.isNull("uid") : o.optString("uid").equals(r.param("uid")));
        if (!owner || !o.optString("jd_order_id").equals(r.param("jdOrderId")) || !"unpaid".equals(o.optString("status"))) {
            return new JSONObject().put("resultCode", "0003").put("resultMessage", "订单不能取消").toString();
        }
        synchronized (conf) {
            JSONArray items = o.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject g = jdGoods(items.getJSONObject(i).optString("goods_id"));
                if (g != null && items.getJSONObject(i).has("jd_sku")) {
                    g.put("stock", g.optInt("stock") + items.getJSONObject(i).optInt("num"));
                }
            }
            o.put("status", "cancelled");
        }
        return new JSONObject().put("resultCode", "0002").put("resultMessage", "取消成功").toString();
    }
}
