/*
 * Stand-in shop API, the one-yuan lottery.
 * Part of the stand-in server (ShopServer).
 *
 * Paths: /mione/product (anonymous: HomeIndex, HomeNotice, ProductDetail, ProductView,
 * ProductPublished, PeriodJoinList, ShareList) and /mione/order (signed in: CheckoutOrder,
 * SubmitOrder, PayOrder, recharge, ViewOrder, ViewRecharge, PayLog, DuoBaoRecordList,
 * DuoBaoRecordDetail, WinList, VerifyCode, SubmitPrize), told apart by the "operator" parameter.
 * Replies are {code, desc, data}.
 *
 * Data (data/mione.json, key "mione"): "products" [{product_id, product_name, product_desc,
 * product_img, product_icon, address_type, images, sort, total_times (numbers of a period, one
 * yuan each), price_buymax (most numbers one user may buy in a period), periods: [{period_id,
 * joins: [{uid, num}]}] (the periods so far, in order, with the numbers bought in each: a full one
 * is drawn, the last open one runs)}]; "users" {uid:
 * {nick_name, city_name, mobile, avatar}}; "balances" {uid: yuan} (state: paying from the balance
 * takes from it); "registered" [uid] (who accepted the agreement; state); "verify_code" (the SMS
 * code a prize claim takes); "shares" [{product_id, uid, period_id, comment, comment_images,
 * add_time}].
 *
 * State: periods (each {period_id, product_id, total_times, price_buymax, start_time, joins: [{uid,
 * num, serials, time, order_id}], sold, status: 1 running, 3 drawn, lucky_code, winner,
 * lottery_time, prize_order}), lottery orders (unpaid until PayOrder takes the amount from the
 * balance; numbers are handed out when paid, from 10000001 up), and in the data "recharges" {order
 * id: {order_id, uid, amount, pay_type, status}} (billing: created "unpaid" and never paid here;
 * only a test may set a status "paid", which ViewRecharge then reports and adds to the balance). A period whose numbers are all sold is drawn at once:
 * the lucky number is 10000001 + (sum over the period's buys of serial * time) mod total_times,
 * its holder wins, and the product's next period (period_id + 1) opens.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MiOneApi {
    private static final long FIRST_SERIAL = 10000001L;

    private final ShopServer s;
    private final JSONObject conf;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<>();
    private final Map<String, JSONObject> mPeriods = new LinkedHashMap<>();
    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();

    private MiOneApi(ShopServer s) throws JSONException {
        this.s = s;
        JSONObject c = s.data.optJSONObject("mione");
        conf = c == null ? new JSONObject() : c;
        JSONArray products = conf.optJSONArray("products");
        long now = System.currentTimeMillis();
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            mProducts.put(p.getString("product_id"), p);
            JSONArray periods = p.getJSONArray("periods");
            for (int k = 0; k < periods.length(); k++) {
                JSONObject period = openPeriod(p, periods.getJSONObject(k).getString("period_id"));
                JSONArray joins = periods.getJSONObject(k).optJSONArray("joins");
                for (int j = 0; joins != null && j < joins.length(); j++) {
                    join(period, joins.getJSONObject(j).getString("uid"), joins.getJSONObject(j).getInt("num"),
                            null, now / 1000 - 60 * (periods.length() - k));
                }
            }
        }
    }

    static void register(ShopServer s) {
        MiOneApi api;
        try {
            api = new MiOneApi(s);
        } catch (JSONException e) {
            throw new IllegalArgumentException("data file: mione", e);
        }
        s.route("/mione/product", api::product);
        s.route("/mione/order", api::order);
    }

    private synchronized String product(ShopServer.Request r) throws JSONException {
        String op = String.valueOf(r.param("operator"));
        switch (op) {
            case "HomeIndex":
                return home(intOf(r.param("pageIndex"), 1), intOf(r.param("pageSize"), 10));
            case "HomeNotice":
                return notices();
            case "ProductDetail":
                return detail(r.param("productId"), r.param("periodId"));
            case "ProductView":
                return view(r.param("productId"));
            case "ProductPublished":
                return published(r.param("productId"), intOf(r.param("pageIndex"), 1),
                        intOf(r.param("pageSize"), 10));
            case "PeriodJoinList":
                return joinList(r.param("periodId"));
            case "ShareList":
                return shares(r.param("id"), r.param("type"), r.param("mid"));
            default:
                return reply(1, "unknown operator " + op, null);
        }
    }

    private synchronized String order(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        if (uid == null || !s.data.optJSONObject("accounts").has(uid)) {
            return reply(401, "not signed in", null);
        }
        String op = String.valueOf(r.param("operator"));
        // mid: whose records to show (another user's), the signed-in user's when absent
        String who = r.param("mid") == null || r.param("mid").isEmpty() ? uid : r.param("mid");
        switch (op) {
            case "CheckoutOrder":
                return checkout(uid, r.param("periodId"), intOf(r.param("amount"), 0), r.param("register"));
            case "SubmitOrder":
                return submit(uid, r.param("periodId"), intOf(r.param("miCoinNumber"), 0));
            case "PayOrder":
                return pay(uid, r.param("orderId"));
            case "ViewOrder":
                return viewOrder(uid, r.param("orderId"));
            case "recharge":
                if ("1".equals(r.param("register"))) {
                    registered(uid);
                }
                return recharge(uid, intOf(r.param("amount"), 0), r.param("payType"), r.param("pay_mode"));
            case "ViewRecharge":
                return viewRecharge(uid, r.param("orderId"));
            case "PayLog":
                return payLog(uid);
            case "DuoBaoRecordList":
                return records(who);
            case "DuoBaoRecordDetail":
                return recordDetail(who, r.param("periodId"));
            case "WinList":
                return wins(who);
            case "VerifyCode":
                return reply(0, "", null);
            case "SubmitPrize":
                return submitPrize(uid, r);
            default:
                return reply(1, "unknown operator " + op, null);
        }
    }

    // ---- periods ----

    private JSONObject openPeriod(JSONObject product, String periodId) throws JSONException {
        JSONObject period = new JSONObject().put("period_id", periodId)
                .put("product_id", product.getString("product_id"))
                .put("total_times", product.getInt("total_times"))
                .put("price_buymax", product.optInt("price_buymax", product.getInt("total_times")))
                .put("start_time", System.currentTimeMillis() / 1000)
                .put("joins", new JSONArray()).put("sold", 0).put("status", 1);
        mPeriods.put(periodId, period);
        product.put("period_id", periodId);
        return period;
    }

    /** The uid buys num numbers of the period (the next unsold ones); a full period is drawn. */
    private JSONArray join(JSONObject period, String uid, int num, String orderId, long time) throws JSONException {
        int sold = period.getInt("sold");
        JSONArray serials = new JSONArray();
        for (int i = 0; i < num; i++) {
            serials.put(String.valueOf(FIRST_SERIAL + sold + i));
        }
        period.getJSONArray("joins").put(new JSONObject().put("uid", uid).put("num", num)
                .put("serials", serials).put("time", time).put("order_id", orderId == null ? "" : orderId));
        period.put("sold", sold + num);
        if (sold + num >= period.getInt("total_times")) {
            draw(period);
        }
        return serials;
    }

    private void draw(JSONObject period) throws JSONException {
        JSONArray joins = period.getJSONArray("joins");
        long sum = 0;
        for (int i = 0; i < joins.length(); i++) {
            JSONArray serials = joins.getJSONObject(i).getJSONArray("serials");
            for (int j = 0; j < serials.length(); j++) {
                sum += Long.parseLong(serials.getString(j)) * joins.getJSONObject(i).getLong("time");
            }
        }
        String lucky = String.valueOf(FIRST_SERIAL + Math.floorMod(sum, period.getLong("total_times")));
        for (int i = 0; i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            if (contains(join.getJSONArray("serials"), lucky)) {
                period.put("winner", join.getString("uid"));
            }
        }
        period.put("status", 3).put("lucky_code", lucky).put("lottery_time", System.currentTimeMillis())
                .put("prize_status", 1);
        JSONObject product = mProducts.get(period.getString("product_id"));
        openPeriod(product, String.valueOf(Long.parseLong(period.getString("period_id")) + 1));
    }

    private static boolean contains(JSONArray list, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.getString(i))) {
                return true;
            }
        }
        return false;
    }

    private JSONObject current(String productId) {
        JSONObject product = mProducts.get(productId);
        return product == null ? null : mPeriods.get(product.optString("period_id"));
    }

    private int boughtBy(JSONObject period, String uid) throws JSONException {
        int n = 0;
        JSONArray joins = period.getJSONArray("joins");
        for (int i = 0; i < joins.length(); i++) {
            if (uid.equals(joins.getJSONObject(i).getString("uid"))) {
                n += joins.getJSONObject(i).getInt("num");
            }
        }
        return n;
    }

    private JSONObject user(String uid) {
        JSONObject users = conf.optJSONObject("users");
        JSONObject u = users == null ? null : users.optJSONObject(uid);
        return u == null ? new JSONObject() : u;
    }

    private String nick(String uid) {
        return user(uid).optString("nick_name", uid);
    }

    private int balance(String uid) {
        JSONObject balances = conf.optJSONObject("balances");
        return balances == null ? 0 : balances.optInt(uid, 0);
    }

    private void setBalance(String uid, int value) throws JSONException {
        if (!conf.has("balances")) {
            conf.put("balances", new JSONObject());
        }
        conf.getJSONObject("balances").put(uid, value);
    }

    private static String progress(JSONObject period) throws JSONException {
        return String.valueOf((float) period.getInt("sold") / period.getInt("total_times"));
    }

    // ---- /mione/product ----

    private String home(int pageIndex, int pageSize) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>(mProducts.values());
        sorted.sort((a, b) -> Integer.compare(a.optInt("sort"), b.optInt("sort")));
        JSONArray list = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i < sorted.size() && i < pageIndex * pageSize; i++) {
            JSONObject p = sorted.get(i);
            JSONObject period = current(p.getString("product_id"));
            list.put(new JSONObject().put("id", String.valueOf(i + 1))
                    .put("product_id", p.getString("product_id"))
                    .put("product_icon", p.optString("product_icon"))
                    .put("product_name", p.optString("product_name"))
                    .put("product_img", p.optString("product_img"))
                    .put("product_desc", p.optString("product_desc"))
                    .put("period_id", period.getString("period_id"))
                    .put("address_type", p.optString("address_type"))
                    .put("add_time", period.getLong("start_time"))
                    .put("progress", progress(period))
                    .put("NeedPeople", period.getInt("total_times") - period.getInt("sold"))
                    .put("sort", p.optInt("sort")));
        }
        return reply(0, "", new JSONObject().put("total", sorted.size()).put("list", list));
    }

    /** Drawn periods, newest first. */
    private List<JSONObject> drawn(String productId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject period : mPeriods.values()) {
            if (period.optInt("status") == 3
                    && (productId == null || productId.equals(period.optString("product_id")))) {
                out.add(0, period);
            }
        }
        return out;
    }

    private String notices() throws JSONException {
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (JSONObject period : drawn(null)) {
            String winner = period.getString("winner");
            list.put(new JSONObject().put("from_now", (now - period.getLong("lottery_time")) / 60000 + "分钟前")
                    .put("nick_name", nick(winner)).put("user_name", nick(winner))
                    .put("product_name", mProducts.get(period.getString("product_id")).optString("product_name"))
                    .put("product_id", period.getString("product_id"))
                    .put("period_id", Long.parseLong(period.getString("period_id"))).put("sid", winner));
        }
        return reply(0, "", new JSONObject().put("list", list));
    }

    private String detail(String productId, String periodId) throws JSONException {
        JSONObject period = periodId == null || periodId.isEmpty() ? current(productId) : mPeriods.get(periodId);
        if (period == null) {
            return reply(1, "no such product", null);
        }
        JSONObject p = mProducts.get(period.getString("product_id"));
        JSONObject data = new JSONObject().put("period_id", period.getString("period_id"))
                .put("period_status", period.getInt("status")).put("product_id", p.getString("product_id"))
                .put("period_info", new JSONObject().put("total_times", period.getInt("total_times"))
                        .put("cur_join_times", period.getInt("sold"))
                        .put("price_buymax", period.getInt("price_buymax"))
                        .put("start_time", date(period.getLong("start_time"))))
                .put("product_info", new JSONObject().put("address_type", p.optString("address_type"))
                        .put("product_desc", p.optString("product_desc"))
                        .put("product_name", p.optString("product_name"))
                        .put("product_img", p.optString("product_img")));
        if (period.getInt("status") == 3) {
            data.put("lottery_info", new JSONObject()
                    .put("lottery_timestamp", String.valueOf(period.getLong("lottery_time")))
                    .put("lucky_code", period.getString("lucky_code")));
        }
        return reply(0, "", data);
    }

    private String view(String productId) throws JSONException {
        JSONObject p = mProducts.get(productId);
        if (p == null) {
            return reply(1, "no such product", null);
        }
        JSONArray content = new JSONArray();
        JSONArray images = p.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            content.put(new JSONObject().put("plain_view", new JSONObject().put("img", images.getString(i))));
        }
        return reply(0, "", new JSONObject().put("desc_tabs_view",
                new JSONArray().put(new JSONObject().put("tab_content", content))));
    }

    private String published(String productId, int pageIndex, int pageSize) throws JSONException {
        List<JSONObject> periods = drawn(productId);
        JSONArray list = new JSONArray();
        for (int i = (pageIndex - 1) * pageSize; i < periods.size() && i < pageIndex * pageSize; i++) {
            JSONObject period = periods.get(i);
            String winner = period.getString("winner");
            list.put(new JSONObject().put("city_name", user(winner).optString("city_name"))
                    .put("join_num", String.valueOf(boughtBy(period, winner))).put("nick_name", nick(winner))
                    .put("period_id", period.getString("period_id")).put("serial_no", period.getString("lucky_code"))
                    .put("user_avatar", user(winner).optString("avatar"))
                    .put("publish_time", period.getLong("lottery_time") / 1000).put("sid", winner));
        }
        return reply(0, "", new JSONObject().put("published_list", list));
    }

    private String joinList(String periodId) throws JSONException {
        JSONObject period = mPeriods.get(periodId);
        if (period == null) {
            return reply(1, "no such period", null);
        }
        JSONArray list = new JSONArray();
        JSONArray joins = period.getJSONArray("joins");
        for (int i = joins.length() - 1; i >= 0; i--) {
            JSONObject join = joins.getJSONObject(i);
            String uid = join.getString("uid");
            list.put(new JSONObject().put("add_time", date(join.getLong("time")))
                    .put("icon", user(uid).optString("avatar")).put("join_num", String.valueOf(join.getInt("num")))
                    .put("nick_name", nick(uid)).put("city_name", user(uid).optString("city_name"))
                    .put("sid", uid).put("ip", ""));
        }
        return reply(0, "", new JSONObject().put("list", list));
    }

    /** type "goods": the product's share posts (id = product id); "user": the user's (mid). */
    private String shares(String id, String type, String mid) throws JSONException {
        JSONArray all = conf.optJSONArray("shares");
        JSONArray list = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject share = all.getJSONObject(i);
            boolean match = "user".equals(type) ? share.optString("uid").equals(mid != null && !mid.isEmpty() ? mid : id)
                    : share.optString("product_id").equals(id);
            if (match) {
                list.put(new JSONObject().put("add_time", share.optLong("add_time"))
                        .put("comment", share.optString("comment")).put("nick_name", nick(share.optString("uid")))
                        .put("period_id", share.optString("period_id"))
                        .put("comment_images", share.optJSONArray("comment_images") == null ? new JSONArray()
                                : share.getJSONArray("comment_images")));
            }
        }
        return new JSONObject().put("code", 0).put("desc", "").put("data", list).toString();
    }

    // ---- /mione/order ----

    private String checkout(String uid, String periodId, int amount, String register) throws JSONException {
        JSONObject period = mPeriods.get(periodId);
        String error = buyError(uid, period, amount);
        if (error != null) {
            return reply(1, error, null);
        }
        if ("1".equals(register)) {
            registered(uid);
        }
        int balance = balance(uid);
        return reply(0, "", new JSONObject().put("balance_amount", String.valueOf(balance))
                .put("need_recharge", balance < amount).put("pay_amount", String.valueOf(amount))
                .put("recharge_amount", String.valueOf(Math.max(0, amount - balance))));
    }

    /** Why the uid cannot buy amount numbers of the period now (null: it can). */
    private String buyError(String uid, JSONObject period, int amount) throws JSONException {
        if (period == null || period.getInt("status") != 1) {
            return "本期已结束";
        }
        if (amount <= 0 || amount > period.getInt("total_times") - period.getInt("sold")) {
            return "剩余人次不足";
        }
        if (amount + boughtBy(period, uid) > period.getInt("price_buymax")) {
            return "超过本期参与上限";
        }
        return null;
    }

    private void registered(String uid) throws JSONException {
        if (!conf.has("registered")) {
            conf.put("registered", new JSONArray());
        }
        if (!contains(conf.getJSONArray("registered"), uid)) {
            conf.getJSONArray("registered").put(uid);
        }
    }

    private String submit(String uid, String periodId, int num) throws JSONException {
        JSONObject period = mPeriods.get(periodId);
        String error = buyError(uid, period, num);
        if (error != null) {
            return reply(1, error, null);
        }
        String orderId = s.newId();
        mOrders.put(orderId, new JSONObject().put("order_id", orderId).put("uid", uid).put("period_id", periodId)
                .put("num", num).put("status", "unpaid").put("add_time", System.currentTimeMillis() / 1000)
                .put("serials", new JSONArray()));
        return reply(0, "", new JSONObject().put("order_id", orderId).put("period_id", periodId)
                .put("serials", new JSONArray()));
    }

    /** Pays the order from the balance; with too little balance the order stays unpaid. */
    private String pay(String uid, String orderId) throws JSONException {
        JSONObject order = mOrders.get(orderId);
        if (order == null || !uid.equals(order.getString("uid"))) {
            return reply(1, "订单不存在", null);
        }
        JSONObject data = new JSONObject().put("order_id", orderId).put("pay_type", "balance");
        if ("paid".equals(order.getString("status"))) {
            return reply(0, "", data.put("pay_result", true).put("can_pay", false).put("desc", "已支付"));
        }
        int num = order.getInt("num");
        if (balance(uid) < num) {
            return reply(2, "余额不足", data.put("pay_result", false).put("can_pay", false).put("desc", "余额不足"));
        }
        JSONObject period = mPeriods.get(order.getString("period_id"));
        String error = buyError(uid, period, num);
        if (error != null) {
            return reply(1, error, null);
        }
        setBalance(uid, balance(uid) - num);
        JSONArray serials = join(period, uid, num, orderId, System.currentTimeMillis() / 1000);
        order.put("status", "paid").put("serials", serials);
        return reply(0, "", data.put("pay_result", true).put("can_pay", true).put("desc", ""));
    }

    private String viewOrder(String uid, String orderId) throws JSONException {
        JSONObject order = mOrders.get(orderId);
        if (order == null || !uid.equals(order.getString("uid"))) {
            return reply(1, "订单不存在", null);
        }
        if (!"paid".equals(order.getString("status"))) {
            return reply(1, "订单未支付", null);
        }
        String name = mProducts.get(mPeriods.get(order.getString("period_id")).getString("product_id"))
                .optString("product_name");
        JSONArray serials = order.getJSONArray("serials");
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < serials.length(); i++) {
            numbers.append(i == 0 ? "" : " ").append(serials.getString(i));
        }
        return reply(0, "", new JSONObject().put("is_success", true).put("order_info", new JSONObject()
                .put("title", "参与成功").put("desc", name + " 第" + order.getString("period_id") + "期，您的号码："
                        + numbers)));
    }

    /** Recharges by order id (state, in the data so that a test can mark one paid). */
    private JSONObject recharges() throws JSONException {
        if (!conf.has("recharges")) {
            conf.put("recharges", new JSONObject());
        }
        return conf.getJSONObject("recharges");
    }

    /** A recharge is billing: created unpaid, its QR or withhold answers never pay it. */
    private String recharge(String uid, int amount, String payType, String payMode) throws JSONException {
        if (amount <= 0) {
            return reply(1, "充值金额不正确", null);
        }
        String orderId = s.newId();
        recharges().put(orderId, new JSONObject().put("order_id", orderId).put("uid", uid).put("amount", amount)
                .put("pay_type", payType).put("status", "unpaid").put("add_time", System.currentTimeMillis() / 1000));
        String base = s.getBaseUrl() + "/mione/pay?order=" + orderId;
        JSONObject payment = new JSONObject();
        if ("wxpay_native".equals(payType)) {
            payment.put("code_url", base + "&type=weixin");
        } else if (payMode != null) {
            payment.put("qr_code", base + "&type=alipay");
        } else {
            payment.put("pay_url", base + "&type=withhold").put("result_code", "ORDER_SUCCESS_PAY_FAIL")
                    .put("detail_error_des", "代扣未完成");
        }
        return reply(0, "", new JSONObject().put("pay_result", false).put("can_pay", true).put("desc", "")
                .put("payment_data", payment.toString()).put("pay_type", payType).put("order_id", orderId));
    }

    /** Whether the recharge is paid ("1"); a paid one is added to the balance once, when first seen. */
    private String viewRecharge(String uid, String orderId) throws JSONException {
        JSONObject recharge = recharges().optJSONObject(String.valueOf(orderId));
        if (recharge == null || !uid.equals(recharge.getString("uid"))) {
            return reply(1, "订单不存在", null);
        }
        boolean paid = "paid".equals(recharge.getString("status"));
        if (paid && !recharge.optBoolean("credited")) {
            recharge.put("credited", true);
            setBalance(uid, balance(uid) + recharge.getInt("amount"));
        }
        return reply(0, "", new JSONObject().put("order_status", paid ? "1" : "0"));
    }

    private String payLog(String uid) throws JSONException {
        List<JSONObject> consume = new ArrayList<>();
        for (JSONObject order : mOrders.values()) {
            if (uid.equals(order.getString("uid")) && "paid".equals(order.getString("status"))) {
                JSONObject period = mPeriods.get(order.getString("period_id"));
                consume.add(0, new JSONObject().put("add_time", date(order.getLong("add_time")))
                        .put("name", mProducts.get(period.getString("product_id")).optString("product_name"))
                        .put("order_id", order.getString("order_id")).put("pay", String.valueOf(order.getInt("num")))
                        .put("status", "1"));
            }
        }
        JSONArray recharges = new JSONArray();
        for (java.util.Iterator<String> ids = recharges().keys(); ids.hasNext(); ) {
            JSONObject recharge = recharges().getJSONObject(ids.next());
            if (uid.equals(recharge.getString("uid")) && "paid".equals(recharge.getString("status"))) {
                recharges.put(new JSONObject().put("add_time", date(recharge.getLong("add_time")))
                        .put("name", "充值").put("order_id", recharge.getString("order_id"))
                        .put("pay", String.valueOf(recharge.getInt("amount"))).put("status", "1"));
            }
        }
        JSONArray registered = conf.optJSONArray("registered");
        return reply(0, "", new JSONObject().put("consume_list", new JSONArray(consume)).put("recharge_list", recharges)
                .put("user_info", new JSONObject().put("avatar", user(uid).optString("avatar")).put("user_name", nick(uid)))
                .put("register", registered != null && contains(registered, uid))
                .put("balance", String.valueOf(balance(uid))));
    }

    /** The periods the uid joined, the one of the uid's latest buy first. */
    private List<JSONObject> joined(String uid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        Map<JSONObject, Long> last = new java.util.HashMap<>();
        for (JSONObject period : mPeriods.values()) {
            JSONArray joins = period.getJSONArray("joins");
            for (int i = 0; i < joins.length(); i++) {
                if (uid.equals(joins.getJSONObject(i).getString("uid"))) {
                    last.merge(period, joins.getJSONObject(i).getLong("time"), Math::max);
                }
            }
            if (last.containsKey(period)) {
                out.add(period);
            }
        }
        out.sort((a, b) -> Long.compare(last.get(b), last.get(a)));
        return out;
    }

    private String records(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject period : joined(uid)) {
            JSONObject p = mProducts.get(period.getString("product_id"));
            JSONObject record = new JSONObject().put("join_times", boughtBy(period, uid))
                    .put("period_id", period.getString("period_id")).put("product_id", p.getString("product_id"))
                    .put("product_info", new JSONObject().put("product_name", p.optString("product_name"))
                            .put("product_img", p.optString("product_img")))
                    .put("period_info", new JSONObject().put("status", period.getInt("status"))
                            .put("cur_join_times", period.getInt("sold")).put("total_times", period.getInt("total_times")));
            if (period.getInt("status") == 3) {
                String winner = period.getString("winner");
                record.put("winner", new JSONObject().put("nick_name", nick(winner))
                        .put("join_times", boughtBy(period, winner)).put("serial_no", period.getString("lucky_code")));
            }
            list.put(record);
        }
        return reply(0, "", new JSONObject().put("list", list));
    }

    private String recordDetail(String uid, String periodId) throws JSONException {
        JSONObject period = mPeriods.get(periodId);
        if (period == null) {
            return reply(1, "no such period", null);
        }
        JSONArray records = new JSONArray();
        JSONArray joins = period.getJSONArray("joins");
        for (int i = 0; i < joins.length(); i++) {
            JSONObject join = joins.getJSONObject(i);
            if (uid.equals(join.getString("uid"))) {
                records.put(new JSONObject().put("buy_time", String.valueOf(join.getLong("time") * 1000))
                        .put("serial_no", join.getJSONArray("serials")));
            }
        }
        boolean drawn = period.getInt("status") == 3;
        return reply(0, "", new JSONObject().put("has_reveal", drawn)
                .put("lucky_no", drawn ? period.getString("lucky_code") : "")
                .put("period_id", periodId)
                .put("product_name", mProducts.get(period.getString("product_id")).optString("product_name"))
                .put("reveal_time", drawn ? String.valueOf(period.getLong("lottery_time") / 1000) : "")
                .put("total_buy_times", String.valueOf(boughtBy(period, uid))).put("record_list", records));
    }

    private String wins(String uid) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject period : drawn(null)) {
            if (!uid.equals(period.getString("winner"))) {
                continue;
            }
            JSONObject p = mProducts.get(period.getString("product_id"));
            String prizeOrder = period.optString("prize_order");
            list.put(new JSONObject().put("join_user_num", boughtBy(period, uid))
                    .put("period_id", period.getString("period_id"))
                    .put("lottery_time", date(period.getLong("lottery_time") / 1000))
                    .put("luck_no", period.getString("lucky_code")).put("product_id", p.getString("product_id"))
                    .put("product_info", new JSONObject().put("product_name", p.optString("product_name"))
                            .put("product_img", p.optString("product_img")).put("address_type", p.optString("address_type")))
                    .put("order_info", new JSONObject().put("order_status", period.getInt("prize_status"))
                            .put("order_desc", prizeOrder.isEmpty() ? "领取奖品" : "已领取")
                            .put("order_id", prizeOrder).put("mobile", user(uid).optString("mobile"))));
        }
        return reply(0, "", new JSONObject().put("list", list));
    }

    /** The winner claims the prize: the SMS code must match; an order of the prize is placed. */
    private String submitPrize(String uid, ShopServer.Request r) throws JSONException {
        JSONObject period = mPeriods.get(r.param("periodId"));
        if (period == null || period.optInt("status") != 3 || !uid.equals(period.optString("winner"))) {
            return reply(1, "没有可领取的奖品", null);
        }
        if (!conf.optString("verify_code").equals(r.param("verifyCode"))) {
            return reply(3, "验证码错误", null);
        }
        if (!period.optString("prize_order").isEmpty()) {
            return reply(4, "奖品已领取", null);
        }
        JSONObject p = mProducts.get(period.getString("product_id"));
        String orderId = s.newId();
        s.orders.put(orderId, new JSONObject().put("order_id", orderId).put("uid", uid).put("status", "paid")
                .put("items", new JSONArray().put(new JSONObject().put("product_id", p.getString("product_id"))
                        .put("name", p.optString("product_name")).put("price", 0).put("num", 1)))
                .put("amount", 0).put("address", address(uid, r.param("addressId"), r))
                .put("add_time", System.currentTimeMillis() / 1000));
        period.put("prize_order", orderId).put("prize_status", 2);
        return reply(0, "", null);
    }

    /** The uid's address of that id, from the cart area's address book (an empty one if none). */
    private JSONObject address(String uid, String addressId, ShopServer.Request r) throws JSONException {
        ShopServer.Handler list = s.handler("/address/list");
        if (list != null) {
            Map<String, String> query = new java.util.HashMap<>();
            query.put("uid", uid);
            JSONArray book = new JSONObject(list.handle(new ShopServer.Request("GET", "/address/list", query, "",
                    r.headers))).optJSONArray("body");
            for (int i = 0; book != null && i < book.length(); i++) {
                if (book.getJSONObject(i).optString("address_id").equals(addressId)) {
                    return book.getJSONObject(i);
                }
            }
        }
        return new JSONObject().put("address_id", addressId == null ? "" : addressId);
    }

    // ---- helpers ----

    private static String reply(int code, String desc, Object data) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc).put("data", data == null ? JSONObject.NULL : data)
                .toString();
    }

    /** Epoch seconds as the date text the screens show as given. */
    private static String date(long seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(seconds * 1000));
    }

    private static int intOf(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
