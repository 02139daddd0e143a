/*
 * Stand-in shop API, cart and checkout (cart, checkout, addresses, coupons, delivery, invoice, order submit).
 * Part of the stand-in server (ShopServer).
 *
 * State: the carts in ShopServer.carts (items {product_id, goods_id, item_id, name, price, num,
 * image_url}); the address books, per account (or device), kept here; the coupons of each account
 * (ShopServer.coupons, seeded from data/cart.json "coupons" {uid: [{couponId, couponName, value}]};
 * a checkout's coupon_code is remembered and the order spends it); the orders, created
 * unpaid in ShopServer.orders. A goods id is looked up in the catalogue: an entry of a
 * "goods_status" list anywhere in the data ({id, name, price, poster}; named after its catalogue
 * product, the entry holding the list names it by product_id), else a product whose
 * product_id or commodity_id it is (sale_price). Totals: goods money is the sum of price x num,
 * shipment is cart.json "shipment" below "post_free" (free from there on), a coupon takes its value
 * off, never below zero. A goods in cart.json "queue_seconds" {gid: seconds} is queued: its checkout
 * answers code 1000003 with the seconds in the header's info. Adding an address asks for the SMS code of cart.json "verify_code"
 * (header code -3 until it is given; a wrong code is refused with -3 again).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CartApi {
    private final ShopServer s;
    private final JSONObject conf;
    /** Address books by uid (or device id): lists of Address records (flat, with "types"). */
    private final Map<String, JSONArray> mAddresses = new ConcurrentHashMap<>();
    /** Phone-added addresses by QR token: an empty record until the phone has sent one. */
    private final Map<String, JSONObject> mQrTokens = new ConcurrentHashMap<>();
    /** The coupon code each account's last checkout chose; its order takes that coupon. */
    private final Map<String, String> mChosenCoupons = new ConcurrentHashMap<>();

    private CartApi(ShopServer s) {
        this.s = s;
        JSONObject c = s.data.optJSONObject("cart");
        this.conf = c == null ? new JSONObject() : c;
        JSONObject seeded = conf.optJSONObject("coupons");
        for (java.util.Iterator<String> uids = seeded == null ? null : seeded.keys(); uids != null && uids.hasNext(); ) {
            String uid = uids.next();
            JSONArray list = seeded.optJSONArray(uid);
            for (int i = 0; i < list.length(); i++) {
                try {
                    s.couponsOf(uid).put(new JSONObject(list.getJSONObject(i).toString())
                            .put("is_available", true).put("used", false));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static void register(ShopServer s) {
        CartApi api = new CartApi(s);
        s.route("/shopping/cart", api::cart);
        s.route("/product/checkout", api::checkoutOne);
        s.route("/product/checkoutv2", r -> api.checkout(r.param("uid"), r));
        s.route("/order/submit", api::submit);
        s.route("/anonymous/recommend", api::anonymousRecommend);
        s.route("/anonymous/buy", api::anonymousBuy);
        s.route("/anonymous/couponlist", r -> new JSONArray().toString());
        s.route("/anonymous/address", r -> new JSONArray().toString());
        s.route("/coupon/validate", api::validateCoupon);
        s.route("/address/list", api::addressList);
        s.route("/address/add", api::addAddress);
        s.route("/address/type", api::regions);
        s.route("/address/type/query", api::queryRegions);
        s.route("/qr/addr/url", api::qrUrl);
        s.route("/qr/addr/fill", api::qrFill);
        s.route("/qr/addr/query", api::qrQuery);
    }

    // ---- catalogue -------------------------------------------------------------------------

    /** The goods of the id: {gid, pid, name, price, image_url}, or null when the catalogue lacks it. */
    JSONObject goods(String gid) throws JSONException {
        if (gid == null) {
            return null;
        }
        JSONObject g = findGoods(s.data, gid, null);
        if (g != null) {
            JSONObject product = s.products.get(g.optString("pid"));
            if (product != null && !g.optString("name").startsWith(product.optString("name"))) {
                g.put("name", product.optString("name") + " " + g.optString("name"));
            }
            return g;
        }
        for (JSONObject p : s.products.values()) {
            if (gid.equals(p.optString("product_id")) || gid.equals(p.optString("commodity_id"))) {
                return new JSONObject().put("gid", gid).put("pid", p.optString("product_id"))
                        .put("name", p.optString("name")).put("price", p.optString("sale_price"))
                        .put("image_url", p.optString("image_url", p.optString("poster")));
            }
        }
        return null;
    }

    private static JSONObject findGoods(Object node, String gid, JSONObject product) throws JSONException {
        if (node instanceof JSONArray) {
            JSONArray a = (JSONArray) node;
            for (int i = 0; i < a.length(); i++) {
                JSONObject g = findGoods(a.get(i), gid, product);
                if (g != null) {
                    return g;
                }
            }
        } else if (node instanceof JSONObject) {
            JSONObject o = (JSONObject) node;
            JSONObject owner = o.has("product_id") || o.has("goods_status") ? o : product;
            JSONArray list = o.optJSONArray("goods_status");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject e = list.optJSONObject(i);
                if (e != null && gid.equals(e.optString("id"))) {
                    String pid = owner == null ? "" : owner.optString("product_id", owner.optString("id"));
                    return new JSONObject().put("gid", gid).put("pid", pid)
                            .put("name", e.optString("name", owner == null ? "" : owner.optString("name")))
                            .put("price", e.optString("price"))
                            .put("image_url", e.optString("poster", owner == null ? "" : owner.optString("image_url")));
                }
            }
            for (java.util.Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!"goods_status".equals(key)) {
                    JSONObject g = findGoods(o.get(key), gid, owner);
                    if (g != null) {
                        return g;
                    }
                }
            }
        }
        return null;
    }

    private static BigDecimal money(String text) {
        try {
            return new BigDecimal(text == null || text.isEmpty() ? "0" : text);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static String text(BigDecimal value) {
        BigDecimal v = value.stripTrailingZeros();
        return v.scale() <= 0 ? v.setScale(0).toPlainString() : v.toPlainString();
    }

    // ---- cart ------------------------------------------------------------------------------

    private JSONArray cartOf(String uid) {
        return s.carts.computeIfAbsent(String.valueOf(uid), k -> new JSONArray());
    }

    private static JSONObject findItem(JSONArray cart, String key, String value) {
        for (int i = 0; i < cart.length(); i++) {
            JSONObject item = cart.optJSONObject(i);
            if (item != null && value != null && value.equals(item.optString(key))) {
                return item;
            }
        }
        return null;
    }

    /** Puts num of the goods in the cart (one line per goods); null when the catalogue lacks it. */
    private JSONObject addToCart(String uid, String gid, int num) throws JSONException {
        JSONObject g = goods(gid);
        if (g == null) {
            return null;
        }
        JSONArray cart = cartOf(uid);
        synchronized (cart) {
            JSONObject item = findItem(cart, "goods_id", gid);
            if (item == null) {
                item = new JSONObject().put("product_id", g.optString("pid")).put("goods_id", gid)
                        .put("item_id", s.newId()).put("name", g.optString("name"))
                        .put("price", g.optString("price")).put("num", 0).put("image_url", g.optString("image_url"));
                cart.put(item);
            }
            item.put("num", item.optInt("num") + num);
            return item;
        }
    }

    /** GET /shopping/cart?uid&operator=list|add|addActivity|add_suite|add_insurance|edit|delete|flush. */
    private String cart(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        String op = String.valueOf(r.param("operator"));
        JSONArray cart = cartOf(uid);
        switch (op) {
            case "list":
                return ShopServer.envelope(0, "", cartBody(cart));
            case "add":
            case "add_suite":
            case "add_insurance":
            case "addActivity": {
                JSONObject item = addToCart(uid, r.param("gid"), Math.max(1, parseInt(r.param("consumption"), 1)));
                if (item == null) {
                    return ShopServer.envelope(2001, "商品不存在", null);
                }
                if ("addActivity".equals(op)) {
                    JSONObject result = new JSONObject().put("result", true)
                            .put("itemId", new JSONArray().put(item.getString("item_id")));
                    return ShopServer.envelope(0, "", new JSONObject().put("result", result));
                }
                return ShopServer.envelope(0, "", new JSONObject().put("result", true)
                        .put("itemId", item.getString("item_id")));
            }
            case "edit": {
                int num = parseInt(r.param("consumption"), 0);
                synchronized (cart) {
                    JSONObject item = findItem(cart, "item_id", r.param("gid"));
                    if (item == null) {
                        return ShopServer.envelope(2002, "购物车中没有该商品", null);
                    }
                    if (num < 1 || num > conf.optInt("buy_limit", 10)) {
                        return ShopServer.envelope(2003, "购买数量超出限制", null);
                    }
                    item.put("num", num);
                }
                return ShopServer.envelope(0, "", new JSONObject().put("result", cartBody(cart)));
            }
            case "delete": {
                synchronized (cart) {
                    for (int i = 0; i < cart.length(); i++) {
                        if (String.valueOf(r.param("gid")).equals(cart.getJSONObject(i).optString("item_id"))) {
                            cart.remove(i);
                            return ShopServer.envelope(0, "", new JSONObject().put("result", true)
                                    .put("itemId", r.param("gid")));
                        }
                    }
                }
                return ShopServer.envelope(2002, "购物车中没有该商品", null);
            }
            case "flush":
                synchronized (cart) {
                    while (cart.length() > 0) {
                        cart.remove(0);
                    }
                }
                return ShopServer.envelope(0, "", new JSONObject().put("result", true));
            default:
                return ShopServer.envelope(1, "unknown operator", null);
        }
    }

    private static int parseInt(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Goods money of the cart lines. */
    private static BigDecimal productMoney(JSONArray cart) {
        BigDecimal sum = BigDecimal.ZERO;
        for (int i = 0; i < cart.length(); i++) {
            JSONObject item = cart.optJSONObject(i);
            sum = sum.add(money(item.optString("price")).multiply(BigDecimal.valueOf(item.optInt("num"))));
        }
        return sum;
    }

    private BigDecimal shipment(BigDecimal productMoney) {
        return productMoney.signum() == 0 || productMoney.compareTo(money(conf.optString("post_free", "99"))) >= 0
                ? BigDecimal.ZERO : money(conf.optString("shipment", "10"));
    }

    private BigDecimal postFreeBalance(BigDecimal productMoney) {
        BigDecimal rest = money(conf.optString("post_free", "99")).subtract(productMoney);
        return rest.signum() > 0 ? rest : BigDecimal.ZERO;
    }

    /**
     * A cart line as the cart parsers read it; the line of a product whose detail (detail.json)
     * offers an insurance or a wall mount carries it in its properties.
     */
    private JSONObject cartItem(JSONObject item) throws JSONException {
        JSONObject detail = DetailApi.entry(s, "details", item.optString("product_id"));
        JSONObject properties = new JSONObject();
        JSONObject insurance = detail == null ? null : detail.optJSONObject("insurance");
        if (insurance != null) {
            JSONObject g = insurance.getJSONArray("goods_status").getJSONObject(0);
            properties.put("insurance", new JSONObject().put("name", g.optString("name"))
                    .put("price", g.optString("price")).put("goods_id", g.optString("id")));
        }
        JSONObject wallMount = detail == null ? null : detail.optJSONObject("wallmount");
        if (wallMount != null) {
            properties.put("wallMount", new JSONObject()
                    .put("goods_id", wallMount.getJSONArray("goods_status").getJSONObject(0).optString("id")));
        }
        return new JSONObject().put("properties", properties).put("product_name", item.optString("name"))
                .put("product_id", item.optString("goods_id")).put("commodity_id", item.optString("product_id"))
                .put("num", item.optInt("num"))
                .put("subtotal", text(money(item.optString("price")).multiply(BigDecimal.valueOf(item.optInt("num")))))
                .put("buy_limit", conf.optInt("buy_limit", 10)).put("itemId", item.optString("item_id"))
                .put("image_url", item.optString("image_url")).put("can_change_num", true);
    }

    /** The cart body: {totalprice, postFreeBalance, total, items, bargain_gather_info}. */
    private JSONObject cartBody(JSONArray cart) throws JSONException {
        JSONArray items = new JSONArray();
        int total = 0;
        BigDecimal money;
        synchronized (cart) {
            for (int i = 0; i < cart.length(); i++) {
                items.put(cartItem(cart.getJSONObject(i)));
                total += cart.getJSONObject(i).optInt("num");
            }
            money = productMoney(cart);
        }
        return new JSONObject().put("totalprice", text(money)).put("postFreeBalance", text(postFreeBalance(money)))
                .put("total", total).put("items", items).put("bargain_gather_info", recommended(cart));
    }

    /** The add-on goods of cart.json "recommend" (those in the cart too: the screen marks them). */
    private JSONArray recommended(JSONArray cart) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray ids = conf.optJSONArray("recommend");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject g = goods(ids.getString(i));
            if (g != null) {
                list.put(new JSONObject().put("commodity_id", g.optString("pid")).put("product_id", g.optString("gid"))
                        .put("price", g.optString("price")).put("salePrice", g.optString("price"))
                        .put("selectable", false).put("short_name", g.optString("name"))
                        .put("image_url", g.optString("image_url")).put("actId", "")
                        .put("buy_limit", conf.optInt("buy_limit", 10)));
            }
        }
        return list;
    }

    // ---- checkout --------------------------------------------------------------------------

    /**
     * GET /product/checkout?uid&gid&consumption: the goods goes in the cart (a line already there
     * takes the count asked for), then the cart's checkout.
     */
    private String checkoutOne(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        JSONObject queued = conf.optJSONObject("queue_seconds");
        if (queued != null && queued.has(String.valueOf(r.param("gid")))) {
            return ShopServer.envelope(1000003, "排队中", String.valueOf(queued.getInt(r.param("gid"))), null);
        }
        JSONObject line = findItem(cartOf(uid), "goods_id", r.param("gid"));
        if (line != null) {
            line.put("num", Math.max(1, parseInt(r.param("consumption"), 1))); // the count asked for
        } else if (addToCart(uid, r.param("gid"), Math.max(1, parseInt(r.param("consumption"), 1))) == null) {
            return ShopServer.envelope(2001, "商品不存在", null);
        }
        return checkout(uid, r);
    }

    /** The unused coupon of the account named by the code, or null. */
    private JSONObject coupon(String uid, String code) {
        JSONArray list = s.couponsOf(String.valueOf(uid));
        for (int i = 0; code != null && i < list.length(); i++) {
            JSONObject c = list.optJSONObject(i);
            if (code.equals(c.optString("couponId")) && !c.optBoolean("used")) {
                return c;
            }
        }
        return null;
    }

    /** The checkout of the account's cart, with the coupon of the request (if any) taken off. */
    private String checkout(String uid, ShopServer.Request r) throws JSONException {
        JSONArray cart = cartOf(uid);
        JSONArray cartList = new JSONArray();
        int total = 0;
        BigDecimal money;
        synchronized (cart) {
            for (int i = 0; i < cart.length(); i++) {
                cartList.put(cartItem(cart.getJSONObject(i)));
                total += cart.getJSONObject(i).optInt("num");
            }
            money = productMoney(cart);
        }
        if (total == 0) {
            return ShopServer.envelope(2004, "购物车是空的", null);
        }
        JSONObject coupon = coupon(uid, r.param("coupon_code"));
        if (coupon == null) {
            mChosenCoupons.remove(String.valueOf(uid));
        } else {
            mChosenCoupons.put(String.valueOf(uid), coupon.optString("couponId"));
        }
        JSONObject body = totals(money, coupon);
        body.put("total", total).put("cartList", cartList).put("supportUcashier", false);
        JSONArray book = mAddresses.get(String.valueOf(uid));
        if (book != null && book.length() > 0) {
            body.put("address", book.getJSONObject(book.length() - 1));
        }
        JSONArray times = new JSONArray();
        String[] timeDesc = {"不限送货时间", "只工作日送货", "只双休日、假日送货"};
        for (int i = 0; i < timeDesc.length; i++) {
            times.put(new JSONObject().put("value", i + 1).put("desc", timeDesc[i]).put("checked", i == 0));
        }
        body.put("deliverTimeList", times);
        body.put("invoiceList", new JSONArray()
                .put(new JSONObject().put("value", "1").put("desc", "个人发票").put("checked", true))
                .put(new JSONObject().put("value", "2").put("desc", "单位发票").put("checked", false)));
        body.put("invoice_title", "个人");
        return ShopServer.envelope(0, "", body);
    }

    /** {productMoney, shipment, postFreeBalance, amount[, coupon]} of the goods money. */
    private JSONObject totals(BigDecimal money, JSONObject coupon) throws JSONException {
        BigDecimal shipment = shipment(money);
        BigDecimal amount = money.add(shipment);
        JSONObject body = new JSONObject();
        if (coupon != null) {
            amount = amount.subtract(money(coupon.optString("value"))).max(BigDecimal.ZERO);
            body.put("coupon", new JSONObject().put("title", coupon.optString("couponName"))
                    .put("code", coupon.optString("couponId")).put("value", coupon.optString("value"))
                    .put("type", "1"));
        }
        return body.put("productMoney", text(money)).put("shipment", text(shipment))
                .put("postFreeBalance", text(postFreeBalance(money))).put("amount", text(amount));
    }

    /** GET /order/submit?uid&addressId&...: the cart becomes an unpaid order; its id is the body. */
    private String submit(ShopServer.Request r) throws JSONException {
        String uid = r.param("uid");
        JSONObject address = findItem(addressBook(uid), "address_id", r.param("addressId"));
        if (address == null) {
            return ShopServer.envelope(3001, "收货地址不存在", null);
        }
        JSONArray cart = cartOf(uid);
        JSONObject order;
        synchronized (cart) {
            if (cart.length() == 0) {
                return ShopServer.envelope(2004, "购物车是空的", null);
            }
            JSONObject coupon = coupon(uid, mChosenCoupons.remove(String.valueOf(uid)));
            JSONObject totals = totals(productMoney(cart), coupon);
            order = newOrder(uid, cart, totals, address);
            order.put("best_time", r.param("bestTime")).put("invoice_type", r.param("invoiceType"))
                    .put("invoice_title", r.param("invoiceTitle"));
            if (coupon != null) {
                coupon.put("used", true);
                order.put("coupon", coupon.optString("couponId"));
            }
            while (cart.length() > 0) {
                cart.remove(0);
            }
        }
        return ShopServer.envelope(0, "", order.getString("order_id"));
    }

    private JSONObject newOrder(String uid, JSONArray lines, JSONObject totals, JSONObject address) throws JSONException {
        JSONArray items = new JSONArray();
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            items.put(new JSONObject().put("product_id", line.optString("product_id"))
                    .put("goods_id", line.optString("goods_id")).put("name", line.optString("name"))
                    .put("price", line.optString("price")).put("num", line.optInt("num")));
        }
        String id = s.newId();
        JSONObject order = new JSONObject().put("order_id", id).put("uid", uid).put("status", "unpaid")
                .put("items", items).put("amount", totals.getString("amount"))
                .put("product_money", totals.getString("productMoney")).put("shipment", totals.getString("shipment"))
                .put("address", address).put("add_time", System.currentTimeMillis() / 1000);
        s.orders.put(id, order);
        return order;
    }

    // ---- anonymous purchase ----------------------------------------------------------------

    /** The goods lines {gid: num} of an anonymous purchase as cart lines (unknown goods left out). */
    private JSONArray linesOf(JSONObject goodsList) throws JSONException {
        JSONArray lines = new JSONArray();
        for (java.util.Iterator<String> keys = goodsList.keys(); keys.hasNext(); ) {
            String gid = keys.next();
            JSONObject g = goods(gid);
            if (g != null) {
                lines.put(new JSONObject().put("product_id", g.optString("pid")).put("goods_id", gid)
                        .put("item_id", gid).put("name", g.optString("name")).put("price", g.optString("price"))
                        .put("num", goodsList.optInt(gid)).put("image_url", g.optString("image_url")));
            }
        }
        return lines;
    }

    /** POST /anonymous/recommend {goodsList:{gid:num}}: the device's goods as a cart, with add-ons. */
    private String anonymousRecommend(ShopServer.Request r) throws JSONException {
        JSONObject goodsList = new JSONObject(r.body.isEmpty() ? "{}" : r.body).optJSONObject("goodsList");
        return ShopServer.envelope(0, "", cartBody(linesOf(goodsList == null ? new JSONObject() : goodsList)));
    }

    /** POST /anonymous/buy: an unpaid order of the device's goods, to the address in the body. */
    private String anonymousBuy(ShopServer.Request r) throws JSONException {
        JSONObject req = new JSONObject(r.body);
        JSONObject address = req.optJSONObject("address");
        if (address == null || address.optString("consignee").isEmpty() || !address.optString("tel").matches("\\d{11}")) {
            return ShopServer.envelope(3002, "收货地址不完整", null);
        }
        JSONObject goodsList = new JSONObject();
        JSONArray itemList = req.optJSONArray("itemList");
        for (int i = 0; itemList != null && i < itemList.length(); i++) {
            JSONObject o = itemList.getJSONObject(i);
            goodsList.put(o.getString("gid"), goodsList.optInt(o.getString("gid")) + o.optInt("num"));
        }
        JSONArray lines = linesOf(goodsList);
        if (lines.length() == 0) {
            return ShopServer.envelope(2004, "没有要购买的商品", null);
        }
        JSONObject totals = totals(productMoney(lines), null);
        JSONObject order = newOrder(null, lines, totals, address);
        order.put("device_id", req.optString("deviceId")).put("best_time", req.optString("bestTime"))
                .put("invoice_type", req.optString("invoiceType")).put("invoice_title", req.optString("invoiceTitle"));
        String id = order.getString("order_id");
        return ShopServer.envelope(0, "", new JSONObject().put("order_id", id)
                .put("amount", totals.getString("amount")).put("productMoney", totals.getString("productMoney"))
                .put("shipment", totals.getString("shipment"))
                .put("qr_code", s.getBaseUrl() + "/anonymous/pay?order_id=" + id + "&pay=alipay")
                .put("weixin_native_qr_code", s.getBaseUrl() + "/anonymous/pay?order_id=" + id + "&pay=weixin")
                .put("jd_payment_enable", SalesApi.jdPayable(s, lines))
                .put("matching", new JSONArray().put(address.optString("type", "common"))));
    }

    // ---- coupons ---------------------------------------------------------------------------

    /** GET /coupon/validate?uid&coupon_type&coupon_code: the account's coupon of that code, or refused. */
    private String validateCoupon(ShopServer.Request r) throws JSONException {
        JSONObject c = coupon(r.param("uid"), r.param("coupon_code"));
        if (c == null) {
            return ShopServer.envelope(4001, "优惠券无效", null);
        }
        return ShopServer.envelope(0, "", c);
    }

    // ---- addresses -------------------------------------------------------------------------

    private JSONArray addressBook(String uid) {
        return mAddresses.computeIfAbsent(String.valueOf(uid), k -> new JSONArray());
    }

    /** GET /address/list?uid&type: the account's addresses (the parser keeps those of the type). */
    private String addressList(ShopServer.Request r) throws JSONException {
        return ShopServer.envelope(0, "", addressBook(r.param("uid")));
    }

    /** POST /address/add?uid&type[&checkCode] {Address}: stored after the SMS code; body {result: id}. */
    private String addAddress(ShopServer.Request r) throws JSONException {
        JSONObject a = new JSONObject(r.body);
        if (a.optString("consignee").trim().isEmpty()) {
            return ShopServer.envelope(3003, "收货人无效", "consignee not valid", null);
        }
        if (!a.optString("tel").matches("\\d{11}") || a.optString("province_id").isEmpty()
                || a.optString("address").trim().isEmpty()) {
            return ShopServer.envelope(3002, "收货地址不完整", null);
        }
        String code = r.param("checkCode");
        // No SMS is sent here, although the message shown says a code was sent to the phone. The
        // request only passes when checkCode equals cart.json "verify_code". A missing code gives
        // -3 with the prompt, and any other value gives -3 with the retry message.
        if (code == null) {
            return ShopServer.envelope(-3, "请输入发送到手机" + a.optString("tel") + "的验证码", null);
        }
        if (!code.equals(conf.optString("verify_code"))) {
            return ShopServer.envelope(-3, "验证码错误，请重新输入", null);
        }
        String id = s.newId();
        JSONArray types = new JSONArray();
        JSONArray known = conf.optJSONArray("address_types");
        for (int i = 0; known != null && i < known.length(); i++) {
            types.put(known.getString(i));
        }
        if (r.param("type") != null && !types.toString().contains("\"" + r.param("type") + "\"")) {
            types.put(r.param("type"));
        }
        a.put("address_id", id).put("types", types);
        JSONArray book = addressBook(r.param("uid"));
        synchronized (book) {
            book.put(a);
        }
        return ShopServer.envelope(0, "", new JSONObject().put("result", id));
    }

    /** The regions of cart.json "regions" under the parent ("0": the provinces). */
    private JSONArray childrenOf(String parent) {
        JSONArray level = conf.optJSONArray("regions");
        if (parent == null || "0".equals(parent)) {
            return level == null ? new JSONArray() : level;
        }
        JSONObject node = findRegion(level, "address_id", parent);
        JSONArray child = node == null ? null : node.optJSONArray("child");
        return child == null ? new JSONArray() : child;
    }

    private static JSONObject findRegion(JSONArray level, String key, String value) {
        for (int i = 0; level != null && i < level.length(); i++) {
            JSONObject r = level.optJSONObject(i);
            if (value.equals(r.optString(key))) {
                return r;
            }
            JSONObject found = findRegion(r.optJSONArray("child"), key, value);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * GET /address/type?type&parent: [{address_name, address_id, zipcode, level}], level being how
     * many levels an address of the type has (4 for "jd_4", else 3).
     */
    private String regions(ShopServer.Request r) throws JSONException {
        int levels = "jd_4".equalsIgnoreCase(r.param("type")) ? 4 : 3;
        JSONArray out = new JSONArray();
        JSONArray list = childrenOf(r.param("parent"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject g = list.getJSONObject(i);
            out.put(new JSONObject().put("address_name", g.optString("address_name"))
                    .put("address_id", g.optString("address_id")).put("zipcode", g.optString("zipcode"))
                    .put("level", levels));
        }
        return out.toString();
    }

    /** POST /address/type/query {province, city, district, type}: the ids of the named regions. */
    private String queryRegions(ShopServer.Request r) throws JSONException {
        JSONObject q = new JSONObject(r.body);
        JSONObject province = findRegion(childrenOf("0"), "address_name", q.optString("province"));
        JSONObject city = province == null ? null
                : findRegion(province.optJSONArray("child"), "address_name", q.optString("city"));
        JSONObject district = city == null ? null
                : findRegion(city.optJSONArray("child"), "address_name", q.optString("district"));
        if (district == null) {
            return new JSONObject().toString();
        }
        return new JSONObject().put("province_id", province.optString("address_id"))
                .put("province_name", province.optString("address_name"))
                .put("city_id", city.optString("address_id")).put("city_name", city.optString("address_name"))
                .put("district_id", district.optString("address_id"))
                .put("district_name", district.optString("address_name"))
                .put("zipcode", district.optString("zipcode")).toString();
    }

    /** GET /qr/addr/url?type[&data]: a token and the page a phone opens to send the address. */
    private String qrUrl(ShopServer.Request r) throws JSONException {
        String token = s.newId();
        mQrTokens.put(token, new JSONObject());
        return new JSONObject().put("token", token).put("url", "/qr/addr/fill?token=" + token).toString();
    }

    /** POST /qr/addr/fill?token {consignee, tel, address, zip, province, city, district}: the phone's side. */
    private String qrFill(ShopServer.Request r) throws JSONException {
        String token = String.valueOf(r.param("token"));
        if (!mQrTokens.containsKey(token)) {
            return ShopServer.envelope(5001, "二维码已失效", null);
        }
        mQrTokens.put(token, new JSONObject(r.body));
        return ShopServer.envelope(0, "", new JSONObject().put("result", true));
    }

    /** GET /qr/addr/query?token: the address the phone sent, or code 1 while none has come. */
    private String qrQuery(ShopServer.Request r) throws JSONException {
        JSONObject a = mQrTokens.get(String.valueOf(r.param("token")));
        if (a == null || a.length() == 0) {
            return ShopServer.envelope(1, "waiting", null);
        }
        return ShopServer.envelope(0, "", a);
    }
}
