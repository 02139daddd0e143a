/*
 * Stand-in shop API, orders (order lists and detail, cancel, shipment, refund, after-sales).
 * Part of the stand-in server (ShopServer).
 *
 * State: the orders of ShopServer.orders (made by the cart area's submit and anonymous buy), with
 * their status: "unpaid" (as submitted), "paid" (only by a test's ShopServer.markPaid),
 * "cancelled" (cancel of an unpaid order), "refunding" (a confirmed refund of a paid order).
 * Settings in data/orders.json "orders": statuses (status: {code: the order_status the app
 * reads ("3" = unpaid, the only one it acts on), info: the text it shows}); express (the carrier
 * and the traces of every paid order's one shipment, each trace "after" seconds after the order
 * was placed; the shipment's id is "d" + order id); best_times and invoice_types (the texts of
 * the delivery time and invoice values a submit names); sms_code and sms_expire_seconds (the SMS code
 * a refund's confirmation takes, and how long the app counts it down).
 * JD orders (fulfilled by JD): an order record with "jd_order_id" and "jd_address" (the JD
 * region ids "p_c_d_t") and a "jd_sku" on each item; the list gives them jd_order_info, their
 * view comes from /jd/order?operator=viewv2 (order_status "0" while unpaid), their shipment's
 * track from /jd/order without operator (the express traces, once paid). After-sales: a paid JD
 * order's goods can be returned (picked up on site); /jd/refund/create opens a service, kept in mServices
 * {afsServiceId, orderId, sku, desc, time} and named by the item's "afs_service_id" (its
 * problem text in "afs_question") in the view;
 * its progress is the service's one trace (jd_service_trace of orders.json).
 * Refunds: /refund/code answers a generated captcha image of four digits; the last image handed
 * out is the one an apply must quote (a wrong code is refused, the image stays; once used it has
 * expired). Refused refund steps answer {"dk_status": <status>, "desc"} at the top level, which
 * the network core hands on as DKResponse's status: 10006 wrong captcha, 10008 expired captcha,
 * 10004 wrong SMS code, 10005 no SMS code pending (expired), 10007 the order cannot be refunded.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

final class OrderApi {
    private final ShopServer s;
    private final JSONObject conf;
    private final Random mRandom = new Random();
    /** The digits of the captcha image last handed out; null when none is pending. */
    private volatile String mCaptcha;
    /** Orders whose refund apply passed the captcha and awaits the SMS code. */
    private final Map<String, Boolean> mSmsPending = new ConcurrentHashMap<>();

    /** After-sales services of JD orders by afsServiceId (see the top of this file). */
    private final Map<String, JSONObject> mServices = new ConcurrentHashMap<>();

    private OrderApi(ShopServer s) {
        this.s = s;
        JSONObject c = s.data.optJSONObject("orders");
        conf = c == null ? new JSONObject() : c;
    }

    static void register(ShopServer s) {
        OrderApi api = new OrderApi(s);
        s.route("/order/listv2", r -> api.list(r.param("uid"), false, r.param("pageSize"), r.param("pageIndex")));
        s.route("/crowdfunding/order/list", r -> api.list(r.param("uid"), true, r.param("pageSize"), r.param("pageIndex")));
        s.route("/order/cancel", r -> api.cancel(api.order(r.param("uid"), r.param("orderId"))));
        s.route("/crowdfunding/order/cancel", r -> api.cancel(api.order(r.param("uid"), r.param("orderId"))));
        s.route("/order/express", r -> api.express(r.param("uid"), r.param("deliverOrderId")));
        s.route("/crowdfunding/order/express", r -> api.express(r.param("uid"), r.param("deliverOrderId")));
        // The pay area answers the order's view (its pay state); this area adds what the detail
        // screen shows of the order's life: state texts, refund, shipment, address and invoice.
        ShopServer.Handler view = s.handler("/order/view_order");
        s.route("/order/view_order", r -> api.decorate(view.handle(r)));
        s.route("/crowdfunding/order/view", r -> api.decorate(view.handle(r)));
        ShopServer.Handler anonymous = s.handler("/anonymous/order");
        s.route("/anonymous/order", r -> {
            if ("list_express".equals(r.param("operator"))) {
                return api.express(null, r.param("deliverOrderId"));
            }
            String reply = anonymous.handle(r);
            return "view".equals(r.param("operator")) ? api.decorate(reply) : reply;
        });
        s.route("/jd/order", r -> "viewv2".equals(r.param("operator")) ? api.jdView(r.param("oid")) : api.jdTrack(r.param("oid")));
        s.route("/jd/refund/available", r -> api.jdCheck(r, 1, null));
        s.route("/jd/refund/customer/expect", r -> api.jdCheck(r, 0, 10));
        s.route("/jd/refund/ware/return", r -> api.jdCheck(r, 0, 4));
        s.route("/jd/refund/create", api::jdCreate);
        s.route("/jd/refund/service/detail", r -> api.jdService(r.param("afsServiceId")));
        s.routeImage("/refund/code", r -> api.captcha());
        s.route("/refund/user/apply", r -> api.apply(r.param("uid"), r.param("oid"), r.param("code")));
        s.route("/refund/anonymous/apply", r -> api.apply(null, r.param("oid"), r.param("code")));
        s.route("/refund/user/verify", r -> api.verify(r.param("uid"), r));
        s.route("/refund/anonymous/verify", r -> api.verify(null, r));
    }

    /** The order of that id when it is uid's (uid null: an anonymous order), else null. */
    private JSONObject order(String uid, String orderId) {
        JSONObject o = orderId == null ? null : s.orders.get(orderId);
        if (o == null || !String.valueOf(uid).equals(o.isNull("uid") ? "null" : o.optString("uid"))) {
            return null;
        }
        return o;
    }

    private JSONObject status(JSONObject order) {
        JSONObject table = conf.optJSONObject("statuses");
        JSONObject st = table == null ? null : table.optJSONObject(order.optString("status"));
        return st == null ? new JSONObject() : st;
    }

    /** Paid at some time: the goods have gone out (paid, or refunding since). */
    private static boolean shipped(JSONObject order) {
        String st = order.optString("status");
        return "paid".equals(st) || "refunding".equals(st);
    }

    /**
     * GET /order/listv2 (crowdfunding false) or /crowdfunding/order/list (true) ?uid&pageSize&pageIndex
     * (pages from 0): the user's orders of that kind (crowdfunding orders carry "crowdfunding":
     * true), newest first, as ListOrderResponse reads them.
     */
    private String list(String uid, boolean crowdfunding, String pageSize, String pageIndex) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject o : s.orders.values()) {
            if (o.optString("uid").equals(uid) && o.optBoolean("crowdfunding") == crowdfunding) {
                mine.add(o);
            }
        }
        mine.sort((a, b) -> Long.compare(b.optLong("add_time"), a.optLong("add_time")));
        int size = pageSize == null ? 5 : Integer.parseInt(pageSize);
        int from = (pageIndex == null ? 0 : Integer.parseInt(pageIndex)) * size;
        JSONArray data = new JSONArray();
        for (int i = from; i < mine.size() && i < from + size; i++) {
            JSONObject o = mine.get(i);
            JSONArray products = new JSONArray();
            JSONArray items = o.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                products.put(new JSONObject().put("product_name", item.optString("name"))
                        .put("price", item.optString("price")).put("product_count", String.valueOf(item.optInt("num"))));
            }
            JSONObject st = status(o);
            JSONObject row = new JSONObject();
            if (o.has("jd_order_id")) {
                row.put("jd_order_info", new JSONObject().put("jdOrderId", o.getString("jd_order_id"))
                        .put("orderPrice", o.optString("amount")).put("status_info", st.optString("info")));
            }
            data.put(row.put("order_id", o.getString("order_id"))
                    .put("add_time", String.valueOf(o.optLong("add_time")))
                    .put("goods_amount", o.optString("amount"))
                    .put("order_status", st.optString("code", o.optString("status")))
                    .put("order_status_info", new JSONObject().put("info", st.optString("info", o.optString("status"))))
                    .put("product", products));
        }
        return ShopServer.envelope(0, "ok", new JSONObject().put("data", data));
    }

    /**
     * The order view of the pay area with the order's state (code, text, REFOUND_APPLY as next
     * step of a paid order), its shipment (delivers, once paid), its address regions by name,
     * delivery time, invoice and the price before the coupon.
     */
    private String decorate(String reply) throws JSONException {
        JSONObject root = new JSONObject(reply);
        JSONObject body = root.optJSONObject("body");
        JSONObject o = body == null ? null : s.orders.get(body.optString("order_id"));
        if (o == null) {
            return reply;
        }
        JSONObject st = status(o);
        JSONObject info = new JSONObject().put("info", st.optString("info", o.optString("status")));
        if ("paid".equals(o.optString("status"))) {
            info.put("next", new JSONArray().put("REFOUND_APPLY"));
        }
        body.put("order_status", st.optString("code", o.optString("status"))).put("order_status_info", info);
        if (shipped(o)) {
            JSONObject express = conf.optJSONObject("express");
            body.put("delivers", new JSONObject().put("d" + o.getString("order_id"), new JSONObject()
                    .put("express", new JSONObject().put("express_sn", expressSn(o))
                            .put("express_name", express == null ? "" : express.optString("express_name")))));
        }
        JSONObject a = o.optJSONObject("address");
        if (a != null) {
            for (String level : new String[]{"province", "city", "district"}) {
                body.put(level, new JSONObject().put("id", a.optString(level + "_id"))
                        .put("name", a.optString(level + "_name")));
            }
        }
        String original = o.optString("product_money", o.optString("amount"));
        body.put("original_price", original)
                .put("reduce_price", CartMoney.minus(original, o.optString("amount"), o.optString("shipment")))
                .put("best_time", name("best_times", o.optString("best_time")))
                .put("invoice_title", o.optString("invoice_title")).put("invoice_type", o.optString("invoice_type"))
                .put("invoice_type_name", name("invoice_types", o.optString("invoice_type")));
        return root.toString();
    }

    /** The text orders.json's table gives the value (the value itself when it names none). */
    private String name(String table, String value) {
        JSONObject t = conf.optJSONObject(table);
        return t == null ? value : t.optString(value, value);
    }

    /** The JD order of that JD order id, or null. */
    private JSONObject jdOrder(String jdOrderId) {
        for (JSONObject o : s.orders.values()) {
            if (jdOrderId != null && jdOrderId.equals(o.optString("jd_order_id"))) {
                return o;
            }
        }
        return null;
    }

    /**
     * GET /jd/order?oid&operator=viewv2: the JD order's view under its JD order id, with
     * jd_order_info, each goods' jd_sku and (once returned) afsServiceId.
     */
    private String jdView(String jdOrderId) throws JSONException {
        JSONObject o = jdOrder(jdOrderId);
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        JSONObject root = new JSONObject(decorate(ShopServer.envelope(0, "", PayApi.orderView(s, o))));
        JSONObject body = root.getJSONObject("body");
        body.put("order_id", jdOrderId);
        if ("unpaid".equals(o.optString("status"))) {
            body.put("order_status", "0");
        }
        JSONObject a = o.optJSONObject("address");
        body.put("jd_order_info", new JSONObject().put("jd_address", o.optString("jd_address"))
                .put("status_info", status(o).optString("info")).put("addr", a == null ? "" : a.optString("address")));
        JSONArray products = body.getJSONArray("product");
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; i < products.length() && items != null; i++) {
            JSONObject item = items.getJSONObject(i);
            products.getJSONObject(i).put("jd_sku", item.optString("jd_sku"))
                    .put("afsServiceId", item.optLong("afs_service_id"));
        }
        return root.toString();
    }

    /**
     * GET /jd/order?oid: the JD order's track as JD gives it, {result: {orderTrack: [{content,
     * msgTime}]}}: the traces of orders.json "express" once shipped (before, an error without result).
     */
    private String jdTrack(String jdOrderId) throws JSONException {
        JSONObject o = jdOrder(jdOrderId);
        if (o == null || !shipped(o)) {
            return ShopServer.envelope(5005, "没有物流信息", null);
        }
        JSONObject express = conf.optJSONObject("express");
        JSONArray track = new JSONArray();
        JSONArray list = express == null ? null : express.optJSONArray("traces");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            track.put(new JSONObject().put("content", t.optString("track")).put("msgTime", new java.text.SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss").format(new java.util.Date((o.optLong("add_time") + t.optLong("after")) * 1000))));
        }
        return new JSONObject().put("result", new JSONObject().put("orderTrack", track)).toString();
    }

    /**
     * /jd/refund/available, /customer/expect, /ware/return ?orderId&sku: for goods of a paid JD
     * order with no service yet: {success, result}, result being the count that may be returned
     * (available) or the one choice [{code}] (10 return, 4 pick-up on site).
     */
    private String jdCheck(ShopServer.Request r, int count, Integer code) throws JSONException {
        JSONObject o = jdOrder(r.param("orderId"));
        JSONObject item = null;
        JSONArray items = o == null ? null : o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            if (items.getJSONObject(i).optString("jd_sku").equals(r.param("sku"))) {
                item = items.getJSONObject(i);
            }
        }
        boolean ok = item != null && "paid".equals(o.optString("status")) && !item.has("afs_service_id");
        JSONObject body = new JSONObject().put("success", ok);
        if (code == null) {
            body.put("result", ok ? item.optInt("num") : 0);
        } else {
            body.put("result", ok ? new JSONArray().put(new JSONObject().put("code", code)) : new JSONArray());
        }
        return ShopServer.envelope(0, "", body.toString());
    }

    /** POST /jd/refund/create {jdOrderId, questionDesc, asDetailDto{skuId, skuNum} ...}: a new service. */
    private String jdCreate(ShopServer.Request r) throws JSONException {
        JSONObject req = new JSONObject(r.body);
        JSONObject o = jdOrder(req.optString("jdOrderId"));
        String sku = req.optJSONObject("asDetailDto") == null ? "" : req.getJSONObject("asDetailDto").optString("skuId");
        JSONArray items = o == null || !"paid".equals(o.optString("status")) ? null : o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("jd_sku").equals(sku) && !item.has("afs_service_id")) {
                String id = s.newId();
                item.put("afs_service_id", Long.parseLong(id)).put("afs_question", req.optString("questionDesc"));
                mServices.put(id, new JSONObject().put("afsServiceId", id).put("orderId", req.optString("jdOrderId"))
                        .put("sku", sku).put("desc", req.optString("questionDesc"))
                        .put("time", System.currentTimeMillis() / 1000));
                return ShopServer.envelope(0, "", new JSONObject().put("success", true).put("result", 1)
                        .put("resultMessage", "").toString());
            }
        }
        return ShopServer.envelope(0, "", new JSONObject().put("success", false).put("result", 0)
                .put("resultMessage", "该商品不能退货").toString());
    }

    /** GET /jd/refund/service/detail?afsServiceId&appendInfoSteps: the service's progress. */
    private String jdService(String id) throws JSONException {
        JSONObject service = id == null ? null : mServices.get(id);
        if (service == null) {
            return ShopServer.envelope(0, "", new JSONObject().put("success", false).toString());
        }
        JSONArray tracks = new JSONArray().put(new JSONObject()
                .put("context", conf.optString("jd_service_trace", "服务单已提交"))
                .put("createDate", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .format(new java.util.Date(service.getLong("time") * 1000))).put("createName", "系统"));
        return ShopServer.envelope(0, "", new JSONObject().put("success", true).put("result", new JSONObject()
                .put("orderId", service.getString("orderId")).put("serviceTrackInfoDTOs", tracks)).toString());
    }

    private static String expressSn(JSONObject order) throws JSONException {
        return "SF" + order.getString("order_id");
    }

    /** /order/cancel and /crowdfunding/order/cancel ?uid&orderId: an unpaid order is cancelled. */
    private String cancel(JSONObject o) throws JSONException {
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        synchronized (o) {
            if (!"unpaid".equals(o.optString("status"))) {
                return ShopServer.envelope(5004, "订单不能取消", null);
            }
            o.put("status", "cancelled");
        }
        return ShopServer.envelope(0, "", null);
    }

    /**
     * The shipment of the id ("d" + order id) of a shipped order of uid (null: anonymous):
     * {express_name, express_sn, express_trace: [{track, time (epoch seconds)}]}.
     */
    private String express(String uid, String deliverId) throws JSONException {
        JSONObject o = deliverId != null && deliverId.startsWith("d") ? order(uid, deliverId.substring(1)) : null;
        if (o == null || !shipped(o)) {
            return ShopServer.envelope(5005, "没有物流信息", null);
        }
        JSONObject express = conf.optJSONObject("express");
        JSONArray traces = new JSONArray();
        JSONArray list = express == null ? null : express.optJSONArray("traces");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            traces.put(new JSONObject().put("track", t.optString("track"))
                    .put("time", String.valueOf(o.optLong("add_time") + t.optLong("after"))));
        }
        return ShopServer.envelope(0, "", new JSONObject()
                .put("express_name", express == null ? "" : express.optString("express_name"))
                .put("express_sn", expressSn(o)).put("express_trace", traces));
    }

    // ---- refund ----------------------------------------------------------------------------

    /** A refusal the network core reports as DKResponse status (see the top of this file). */
    private static String refused(int status, String desc) throws JSONException {
        return new JSONObject().put("dk_status", status).put("desc", desc).toString();
    }

    /** GET /refund/code: a new captcha of four digits, drawn as seven-segment figures (PNG). */
    private byte[] captcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(mRandom.nextInt(10));
        }
        mCaptcha = code.toString();
        // segments a..g of each digit, bit 0 = a (top), clockwise, bit 6 = g (middle)
        int[] shapes = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};
        BufferedImage image = new BufferedImage(120, 48, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, mRandom.nextInt(8) == 0 ? 0xc0c0c0 : 0xffffff);
            }
        }
        for (int i = 0; i < 4; i++) {
            int shape = shapes[code.charAt(i) - '0'];
            int left = 10 + i * 28;
            int[][] bars = {{left, 6, 16, 3}, {left + 15, 6, 3, 18}, {left + 15, 24, 3, 18},
                    {left, 39, 16, 3}, {left, 24, 3, 18}, {left, 6, 3, 18}, {left, 22, 16, 3}};
            for (int seg = 0; seg < 7; seg++) {
                if ((shape & (1 << seg)) != 0) {
                    for (int x = bars[seg][0]; x < bars[seg][0] + bars[seg][2]; x++) {
                        for (int y = bars[seg][1]; y < bars[seg][1] + bars[seg][3]; y++) {
                            image.setRGB(x, y, 0x203080);
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * /refund/user/apply?oid&code&uid and /refund/anonymous/apply?oid&code: with the captcha of
     * the last image, a paid order's refund waits for the SMS code: {expireInSeconds}.
     */
    private String apply(String uid, String orderId, String code) throws JSONException {
        String captcha = mCaptcha;
        if (captcha == null) {
            return refused(10008, "验证码已过期");
        }
        if (!captcha.equals(code)) {
            return refused(10006, "验证码错误");
        }
        mCaptcha = null;
        JSONObject o = order(uid, orderId);
        if (o == null || !"paid".equals(o.optString("status"))) {
            return refused(10007, "订单不能退款");
        }
        mSmsPending.put(orderId, true);
        return new JSONObject().put("expireInSeconds", conf.optInt("sms_expire_seconds", 60)).toString();
    }

    /**
     * /refund/user/verify?sms&oid&reason&desc&uid and /refund/anonymous/verify: the SMS code of
     * orders.json confirms the pending refund; the order is then refunding.
     */
    private String verify(String uid, ShopServer.Request r) throws JSONException {
        String orderId = r.param("oid");
        JSONObject o = order(uid, orderId);
        if (o == null || !mSmsPending.containsKey(orderId)) {
            return refused(10005, "短信验证码已过期");
        }
        if (!conf.optString("sms_code").equals(r.param("sms"))) {
            return refused(10004, "短信验证码错误");
        }
        mSmsPending.remove(orderId);
        o.put("status", "refunding").put("refund_reason", r.param("reason")).put("refund_desc", r.param("desc"));
        return ShopServer.envelope(0, "", null);
    }

    /** Money arithmetic of the view. */
    private static final class CartMoney {
        /** original + shipment - paid, never below zero: what the coupon took off. */
        static String minus(String original, String paid, String shipment) {
            try {
                java.math.BigDecimal v = new java.math.BigDecimal(original.isEmpty() ? "0" : original)
                        .add(new java.math.BigDecimal(shipment.isEmpty() ? "0" : shipment))
                        .subtract(new java.math.BigDecimal(paid.isEmpty() ? "0" : paid)).max(java.math.BigDecimal.ZERO);
                return v.stripTrailingZeros().toPlainString();
            } catch (NumberFormatException e) {
                return "0";
            }
        }
    }
}
