/*
 * Stand-in shop API, payment (pay requests, order status, alipay bind, billing and cashier trades; all answer unpaid).
 * Part of the stand-in server (ShopServer).
 *
 * Every pay endpoint is a billing stand-in: it hands out what the app shows (pay choices, the
 * texts of the QR codes, a cashier trade) but never pays; an order (and the cashier trade made
 * for it) stays unpaid until the test's own call ShopServer.markPaid(orderId). Scanning the
 * Alipay agreement QR (GET of its text, /pay/bind/scan) signs the account's withhold agreement,
 * which pays nothing. Settings in data/pay.json "pay": payments (pay type: name),
 * payment_select (alipay_agreementpay: 1 withhold, 2 scan), pay_window_seconds (an unpaid order
 * expires add_time + this), cancel_question (the survey shown when leaving the pay screen;
 * the answers are kept in "answers").
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class PayApi {
    /** The code with which pay replies say "not paid yet, poll the order" (AlipayBankgoResponse). */
    static final int PAY_PENDING = 4000003;

    private final ShopServer s;
    private final JSONObject conf;
    /** Signed withhold agreements by uid + ":" + payId (88 real goods, 89 virtual goods). */
    private final Map<String, String> mAgreements = new ConcurrentHashMap<>();
    /** Cashier trades by tradeId: {tradeId, order_id, totalFee}. */
    private final Map<String, JSONObject> mTrades = new ConcurrentHashMap<>();
    /** Billing (MiBi) charges by processId: {userId, chargeFee, targetId}. */
    private final Map<String, JSONObject> mCharges = new ConcurrentHashMap<>();

    private PayApi(ShopServer s) {
        this.s = s;
        JSONObject c = s.data.optJSONObject("pay");
        conf = c == null ? new JSONObject() : c;
    }

    static void register(ShopServer s) {
        PayApi api = new PayApi(s);
        s.route("/pay/banklistv2", api::bankList);
        s.route("/order/bankgo", api::bankgo);
        s.route("/order/view_order", api::viewOrder);
        s.route("/anonymous/order", api::anonymousOrder);
        s.route("/pay/bind", api::bind);
        s.route("/pay/bind/scan", api::bindScan);
        s.route("/crowdfunding/order/pay", api::crowdFundingPay);
        s.route("/api/trade/pay", api::tradePay);
        s.route("/api/trade/query", api::tradeQuery);
        s.route("/p/recharge/alipayAuth", api::mibiPay);
        s.route("/p/recharge/result", api::mibiResult);
        s.route("/device", r -> new JSONObject().put("errcode", 200).toString());
        s.route("/question/submit", api::submitQuestion);
        s.route("/smarthome/notify", r -> ShopServer.envelope(0, "", null));
    }

    /**
     * GET /question/submit?uid&type&answer: an answer to the leave-the-pay-screen survey, kept
     * in data "pay" "answers" as {uid, type, answer}.
     */
    private String submitQuestion(ShopServer.Request r) throws JSONException {
        JSONObject answer = new JSONObject().put("uid", r.param("uid")).put("type", r.param("type"))
                .put("answer", r.param("answer"));
        synchronized (conf) {
            if (!conf.has("answers")) {
                conf.put("answers", new JSONArray());
            }
            conf.getJSONArray("answers").put(answer);
        }
        return ShopServer.envelope(0, "", null);
    }

    /** The order of that id when it belongs to uid (anonymous orders have no uid), else null. */
    private JSONObject order(String uid, String orderId) {
        JSONObject o = orderId == null ? null : s.orders.get(orderId);
        if (o == null || (uid != null && !uid.equals(o.optString("uid")))) {
            return null;
        }
        return o;
    }

    private static boolean paid(JSONObject order) {
        return "paid".equals(order.optString("status"));
    }

    /** A text to put in a QR code: what a phone would open to pay; opening it pays nothing. */
    private String payText(String orderId, String payType) {
        return s.getBaseUrl() + "/pay/qr?order_id=" + orderId + "&pay=" + payType;
    }

    /**
     * GET /pay/banklistv2?uid&orderId&amount: the pay choices of an unpaid order; jd_payment too
     * while JD has one of its goods in stock.
     */
    private String bankList(ShopServer.Request r) throws JSONException {
        JSONObject o = order(r.param("uid"), r.param("orderId"));
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        if (paid(o)) {
            return ShopServer.envelope(5002, "订单已支付", null);
        }
        JSONObject payments = conf.has("payments") ? new JSONObject(conf.getJSONObject("payments").toString()) : null;
        if (payments != null && SalesApi.jdPayable(s, o.optJSONArray("items"))) {
            payments.put("jd_payment", "京东支付");
        }
        JSONObject body = new JSONObject().put("payments", payments)
                .put("payment_select", conf.optJSONObject("payment_select"));
        if (conf.has("cancel_question")) {
            body.put("cancel_questions", conf.getJSONObject("cancel_question"));
        }
        return ShopServer.envelope(0, "", body);
    }

    /**
     * GET /order/bankgo?uid&orderId&payType[&pay_mode=agreement_and_pay]: the text to pay with:
     * weixin_native code_url, alipay_precreate qr_code, alipay_agreementpay without an agreement
     * pay_url (the agreement QR), micash_app the wallet order content. A withhold with a signed
     * agreement is never carried out here: it answers "pending", so the app polls the order.
     */
    private String bankgo(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        JSONObject o = order(uid, r.param("orderId"));
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        if (paid(o)) {
            return ShopServer.envelope(5002, "订单已支付", null);
        }
        String orderId = o.getString("order_id");
        String payType = String.valueOf(r.param("payType"));
        JSONObject body = new JSONObject().put("response_message", "");
        switch (payType) {
            case "weixin_native":
                body.put("code_url", payText(orderId, payType));
                break;
            case "alipay_precreate":
                body.put("qr_code", payText(orderId, payType));
                break;
            case "alipay_agreementpay":
                if (r.param("pay_mode") != null || !mAgreements.containsKey(uid + ":88")) {
                    body.put("pay_url", bindText(uid, "88"));
                } else {
                    return ShopServer.envelope(PAY_PENDING, "支付处理中", null);
                }
                break;
            case "micash_app":
                return ShopServer.envelope(0, "", new JSONObject().put("orderId", orderId)
                        .put("amount", o.optString("amount")).toString());
            default:
                return ShopServer.envelope(5003, "不支持的支付方式", null);
        }
        return ShopServer.envelope(0, "", body);
    }

    /**
     * The order detail as ViewOrderResponse reads it, plus the pay state OrderStatus reads:
     * isPayDone and ttl (when the unpaid order expires, epoch seconds); each goods has its subtotal
     * (which JD's confirm page weighs) and jd_sku, its JD sku while JD has it in stock (the pay
     * screens then offer JD). The orders area may reuse it.
     */
    static JSONObject orderView(ShopServer s, JSONObject o) throws JSONException {
        JSONObject a = o.optJSONObject("address");
        a = a == null ? new JSONObject() : a;
        JSONArray products = new JSONArray();
        JSONArray items = o.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject p = s.products.get(item.optString("product_id"));
            JSONObject jd = SalesApi.jdInStock(s, item.optString("goods_id"));
            products.put(new JSONObject().put("product_name", item.optString("name"))
                    .put("goods_id", item.optString("goods_id")).put("product_count", item.optInt("num"))
                    .put("price", item.optString("price"))
                    .put("subtotal", String.valueOf(item.optDouble("price", 0) * item.optInt("num")).replaceAll("\\.0$", ""))
                    .put("image_url", p == null ? "" : p.optString("image_url"))
                    .put("jd_sku", jd == null ? "" : String.valueOf(jd.optInt("sku"))));
        }
        boolean paid = "paid".equals(o.optString("status"));
        JSONObject pay = s.data.optJSONObject("pay");
        long window = pay == null ? 1800 : pay.optLong("pay_window_seconds", 1800);
        return new JSONObject().put("order_id", o.getString("order_id"))
                .put("add_time", String.valueOf(o.optLong("add_time")))
                .put("order_status", "unpaid".equals(o.optString("status")) ? "3" : paid ? "4" : o.optString("status"))
                .put("order_status_info", new JSONObject().put("info",
                        "unpaid".equals(o.optString("status")) ? "等待付款" : paid ? "已付款" : o.optString("status")))
                .put("consignee", a.optString("consignee")).put("tel", a.optString("tel"))
                .put("address", a.optString("address")).put("zipcode", a.optString("zipcode"))
                .put("goods_amount", o.optString("amount")).put("shipment_expense", o.optString("shipment"))
                .put("product", products)
                .put("isPayDone", paid)
                .put("ttl", o.optLong("add_time") + window);
    }

    /** GET /order/view_order?uid&orderId. */
    private String viewOrder(ShopServer.Request r) throws JSONException {
        JSONObject o = order(r.param("uid"), r.param("orderId"));
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        return ShopServer.envelope(0, "", orderView(s, o));
    }

    /**
     * GET /anonymous/order?orderId&operator: view (as view_order), bankgo (the QR texts of an
     * unpaid anonymous order; jd_payment_enable while JD has one of its goods in stock), cancel (an
     * unpaid order is cancelled).
     */
    private String anonymousOrder(ShopServer.Request r) throws JSONException {
        JSONObject o = s.orders.get(String.valueOf(r.param("orderId")));
        if (o == null || o.has("uid") && !o.isNull("uid")) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        String orderId = o.getString("order_id");
        switch (String.valueOf(r.param("operator"))) {
            case "view":
                return ShopServer.envelope(0, "", orderView(s, o));
            case "bankgo":
                if (paid(o)) {
                    return ShopServer.envelope(5002, "订单已支付", null);
                }
                return ShopServer.envelope(0, "", new JSONObject()
                        .put("qr_code", payText(orderId, "alipay_precreate"))
                        .put("weixin_native_qr_code", payText(orderId, "weixin_native"))
                        .put("response_message", "").put("jd_payment_enable", SalesApi.jdPayable(s, o.optJSONArray("items"))));
            case "cancel":
                if (!"unpaid".equals(o.optString("status"))) {
                    return ShopServer.envelope(5004, "订单不能取消", null);
                }
                o.put("status", "cancelled");
                return ShopServer.envelope(0, "", null);
            default:
                return ShopServer.envelope(5003, "unknown operator", null);
        }
    }

    private String bindText(String uid, String payId) {
        return s.getBaseUrl() + "/pay/bind/scan?uid=" + uid + "&payId=" + payId;
    }

    /**
     * /pay/bind?operator&payId&uid: sign answers the agreement QR text (plain text, not JSON);
     * query_auth_state answers {response_code, status, target_id} ("00000"+"NORMAL" signed,
     * "50800" not); unbind drops the agreement.
     */
    private String bind(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        String key = uid + ":" + r.param("payId");
        switch (String.valueOf(r.param("operator"))) {
            case "sign":
                return bindText(uid, r.param("payId"));
            case "query_auth_state": {
                String target = mAgreements.get(key);
                if (target == null) {
                    return new JSONObject().put("response_code", "50800").put("status", "UNSIGNED").toString();
                }
                return new JSONObject().put("response_code", "00000").put("status", "NORMAL")
                        .put("target_id", target).toString();
            }
            case "unbind":
                if (mAgreements.remove(key) == null) {
                    return new JSONObject().put("response_code", "50800").toString();
                }
                return new JSONObject().put("response_code", "00000").toString();
            default:
                return new JSONObject().put("response_code", "40000").toString();
        }
    }

    /** GET /pay/bind/scan?uid&payId: what the phone opens from the agreement QR; signs it. */
    private String bindScan(ShopServer.Request r) throws JSONException {
        if (!s.data.optJSONObject("accounts").has(String.valueOf(r.param("uid")))) {
            return new JSONObject().put("response_code", "40001").toString();
        }
        mAgreements.put(r.param("uid") + ":" + r.param("payId"), "2088" + s.newId());
        return new JSONObject().put("response_code", "00000").toString();
    }

    /**
     * GET /crowdfunding/order/pay?uid&orderId&pay=ucashier: a cashier trade for the unpaid order;
     * body.data is the cashier's order content {tradeId, order (the QR text), totalFee (fen)}.
     */
    private String crowdFundingPay(ShopServer.Request r) throws JSONException {
        JSONObject o = order(r.param("uid"), r.param("orderId"));
        if (o == null) {
            return ShopServer.envelope(5001, "订单不存在", null);
        }
        if (paid(o)) {
            return ShopServer.envelope(5002, "订单已支付", null);
        }
        String orderId = o.getString("order_id");
        String tradeId = "T" + s.newId();
        long fee = Math.round(Double.parseDouble(o.optString("amount", "0")) * 100);
        JSONObject trade = new JSONObject().put("tradeId", tradeId).put("order_id", orderId).put("totalFee", fee);
        mTrades.put(tradeId, trade);
        JSONObject content = new JSONObject().put("tradeId", tradeId)
                .put("order", payText(orderId, "ucashier")).put("totalFee", fee);
        return ShopServer.envelope(0, "", new JSONObject().put("data", content.toString()).put("oid", orderId)
                .put("pay", "ucashier").put("amount", o.optString("amount")));
    }

    /** POST api/trade/pay tradeId&payType&deviceId: the text to pay the trade with. */
    private String tradePay(ShopServer.Request r) throws JSONException {
        JSONObject t = mTrades.get(String.valueOf(form(r).get("tradeId")));
        if (t == null) {
            return new JSONObject().put("errcode", 201).put("errDesc", "trade not found").toString();
        }
        return new JSONObject().put("errcode", 200)
                .put("payInfo", payText(t.getString("order_id"), "ucashier")).toString();
    }

    /**
     * api/trade/query tradeId: WAIT_PAY while the trade's order is unpaid, TRADE_SUCCESS (with a
     * result) once the test has marked it paid, TRADE_CLOSED when it was cancelled.
     */
    private String tradeQuery(ShopServer.Request r) throws JSONException {
        JSONObject t = mTrades.get(String.valueOf(form(r).get("tradeId")));
        if (t == null) {
            return new JSONObject().put("errcode", 201).put("errDesc", "trade not found").toString();
        }
        JSONObject o = s.orders.get(t.getString("order_id"));
        JSONObject reply = new JSONObject().put("errcode", 200);
        if (o != null && paid(o)) {
            return reply.put("tradeStatus", "TRADE_SUCCESS").put("tradeStatusDesc", "已支付")
                    .put("result", new JSONObject().put("tradeId", t.getString("tradeId"))
                            .put("orderId", t.getString("order_id")).toString()).toString();
        }
        if (o == null || "cancelled".equals(o.optString("status"))) {
            return reply.put("tradeStatus", "TRADE_CLOSED").put("tradeStatusDesc", "交易已关闭").toString();
        }
        return reply.put("tradeStatus", "WAIT_PAY").put("tradeStatusDesc", "等待付款").toString();
    }

    /** Parameters of a request, from the query and (for a form POST) the body. */
    private static Map<String, String> form(ShopServer.Request r) {
        Map<String, String> all = new java.util.HashMap<>(r.query);
        if (r.body != null && !r.body.isEmpty() && !r.body.trim().startsWith("{")) {
            for (String pair : r.body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    all.put(java.net.URLDecoder.decode(pair.substring(0, eq), java.nio.charset.StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        return all;
    }

    /**
     * Billing: p/recharge/alipayAuth userId&chargeFee&processId&targetId charges MiBi through the
     * withhold agreement: never carried out here, it answers "in process" (polled, never paid).
     */
    private String mibiPay(ShopServer.Request r) throws JSONException {
        Map<String, String> p = form(r);
        if (!mAgreements.containsKey(p.get("userId") + ":89")) {
            return new JSONObject().put("errcode", 200).put("result_code", "FAIL")
                    .put("detail_error_code", "AGREEMENT_NOT_EXIST").toString();
        }
        mCharges.put(String.valueOf(p.get("processId")), new JSONObject(p));
        return new JSONObject().put("errcode", 200).put("result_code", "ORDER_SUCCESS_PAY_INPROCESS")
                .put("detail_error_code", "").toString();
    }

    /** Billing: p/recharge/result userId&processId: the charge is never paid here. */
    private String mibiResult(ShopServer.Request r) throws JSONException {
        Map<String, String> p = form(r);
        JSONObject c = mCharges.get(String.valueOf(p.get("processId")));
        return new JSONObject().put("errcode", 200).put("chargeStatus", c == null ? "TRADE_CLOSED" : "WAIT_BUYER_PAY")
                .put("payStatus", 0).toString();
    }
}
