/*
 * Stand-in shop API, browsing (search, menu and categories, topics and help, welfare and break-eggs, video carousel).
 * Part of the stand-in server (ShopServer). Its data (data/browse.json): "categories" (by id: title,
 * banner/bg, and either "tiles" (link records, e.g. the menu "1001") or the catalogue products whose
 * "category" is that id), "parents" (by id: title, banner/bg, category ids), "subjects" (by id:
 * title, title_height, topics with product ids), "notices" (nick_name, addr, product id), "faq"
 * (the help tree by id; "children" name child ids), "mihome" (stores), "gifts" (the welfare
 * gifts by id, as named in accounts[uid].gifts) and "activities" (break-eggs events by product id,
 * with the "prizes" a draw hands out in turn).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

final class BrowseApi {
    private static final int CODE_OK = 0;
    private static final int CODE_NO_ACCOUNT = 10001;
    private static final int CODE_NO_EVENT = 20001;

    private BrowseApi() {
    }

    static void register(ShopServer s) {
        AtomicInteger draws = new AtomicInteger();
        s.route("/product/search", r -> search(s, r.param("product")));
        s.route("/product/category", r -> parent(s, r.param("parent")));
        s.route("/product/topic", r -> subject(s, r.param("product")));
        s.route("/product/subject", r -> subject(s, r.param("product")));
        s.route("/favorate/carousel", r -> notices(s));
        s.route("/help/faq", r -> faq(s, r.param("id")));
        s.route("/help/mihome", r -> miHome(s, r.param("province"), r.param("city")));
        s.route("/gift/list", r -> giftList(s, r.param("uid"), r.param("start"), r.param("length")));
        s.route("/activity/info", r -> activityInfo(s, r.param("pid")));
        s.route("/coupon/lucky", r -> lucky(s, r.param("eventCode"), r.param("uid"), draws));
        s.route("/coupon/list", r -> couponList(s, r.param("uid"), r.param("type")));
    }

    private static JSONObject section(ShopServer s, String name) {
        JSONObject section = s.data.optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    /**
     * GET /product/search?product=: the catalogue products whose name, description or category
     * holds the text (any case); without the parameter, the hot list (the first home layer's products).
     */
    private static String search(ShopServer s, String key) throws JSONException {
        JSONArray found = new JSONArray();
        if (key == null) {
            found = s.productsOf(s.data.getJSONArray("home").getJSONObject(0).optJSONArray("products"));
        } else {
            String needle = key.toLowerCase(Locale.ROOT);
            for (JSONObject p : s.products.values()) {
                if (p.optString("name").toLowerCase(Locale.ROOT).contains(needle)
                        || p.optString("desc").toLowerCase(Locale.ROOT).contains(needle)
                        || p.optString("category").toLowerCase(Locale.ROOT).contains(needle)) {
                    found.put(p);
                }
            }
        }
        return new JSONObject().put("products", found).put("recommends", new JSONArray()).toString();
    }

    /** The products of one category: its link tiles, else the catalogue products of that category. */
    static JSONArray categoryProducts(ShopServer s, String id) throws JSONException {
        JSONObject category = section(s, "categories").optJSONObject(String.valueOf(id));
        if (category != null && category.has("tiles")) {
            return category.getJSONArray("tiles");
        }
        JSONArray list = new JSONArray();
        for (JSONObject p : s.products.values()) {
            if (p.optString("category").equals(id)) {
                list.put(p);
            }
        }
        return list;
    }

    private static JSONObject parentOf(JSONObject entry) throws JSONException {
        return new JSONObject().put("banner", entry.optString("banner")).put("bg", entry.optString("bg"))
                .put("banner_thumb", entry.optString("banner")).put("bg_thumb", entry.optString("bg"));
    }

    /**
     * GET /category/homepage?category= for the ids that are no home layer (HomeApi hands them
     * over): {type,id,title,total,products,parent}.
     */
    static String category(ShopServer s, String id) throws JSONException {
        JSONObject category = section(s, "categories").optJSONObject(String.valueOf(id));
        JSONArray products = categoryProducts(s, id);
        JSONObject reply = new JSONObject().put("type", "category").put("id", id)
                .put("total", products.length()).put("products", products);
        if (category != null) {
            reply.put("title", category.optString("title")).put("parent", parentOf(category));
        }
        return reply.toString();
    }

    /** GET /product/category?parent=: {parent, categories:[{name, products}]}. */
    private static String parent(ShopServer s, String id) throws JSONException {
        JSONObject entry = section(s, "parents").optJSONObject(String.valueOf(id));
        JSONArray groups = new JSONArray();
        JSONObject reply = new JSONObject().put("categories", groups);
        if (entry != null) {
            reply.put("parent", parentOf(entry));
            JSONArray ids = entry.getJSONArray("categories");
            for (int i = 0; i < ids.length(); i++) {
                JSONObject category = section(s, "categories").optJSONObject(ids.getString(i));
                groups.put(new JSONObject().put("name", category == null ? ids.getString(i) : category.optString("title"))
                        .put("products", categoryProducts(s, ids.getString(i))));
            }
        }
        return reply.toString();
    }

    /** GET /product/topic or /product/subject?product=: the subject's topics, products filled in. */
    private static String subject(ShopServer s, String id) throws JSONException {
        JSONObject subject = section(s, "subjects").optJSONObject(String.valueOf(id));
        if (subject == null) {
            return new JSONObject().put("topics", new JSONArray()).toString();
        }
        JSONObject reply = new JSONObject(subject.toString());
        JSONArray topics = reply.getJSONArray("topics");
        for (int i = 0; i < topics.length(); i++) {
            JSONObject topic = topics.getJSONObject(i);
            JSONArray products = s.productsOf(topic.optJSONArray("products"));
            JSONArray tiles = new JSONArray();
            for (int j = 0; j < products.length(); j++) {
                JSONObject tile = new JSONObject(products.getJSONObject(j).toString());
                tiles.put(tile.put("url", tile.optString("poster")));
            }
            topic.put("products", tiles);
        }
        return reply.toString();
    }

    /** GET /favorate/carousel: who wanted what, the product named from the catalogue. */
    private static String notices(ShopServer s) throws JSONException {
        JSONArray list = s.data.optJSONArray("notices");
        JSONArray data = new JSONArray();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject n = list.getJSONObject(i);
            JSONObject p = s.products.get(n.optString("product"));
            if (p != null) {
                data.put(new JSONObject().put("nick_name", n.optString("nick_name"))
                        .put("addr", n.optString("addr")).put("product_name", p.optString("name")));
            }
        }
        return new JSONObject().put("data", data).toString();
    }

    private static JSONObject faqInfo(String id, JSONObject node) throws JSONException {
        JSONArray children = node.optJSONArray("children");
        return new JSONObject().put("id", id).put("name", node.optString("name"))
                .put("type", node.optInt("type")).put("title", node.optString("title"))
                .put("poster", node.optString("poster")).put("bg", node.optString("bg"))
                .put("desc", node.optString("desc")).put("title_height", node.optInt("title_height"))
                .put("count", node.optInt("count", children == null ? 0 : children.length()));
    }

    /** GET /help/faq?id=: {info, children:{numFound, docs}} (children only for a node that has some). */
    private static String faq(ShopServer s, String id) throws JSONException {
        JSONObject tree = section(s, "faq");
        JSONObject node = tree.optJSONObject(String.valueOf(id));
        if (node == null) {
            return new JSONObject().toString();
        }
        JSONObject reply = new JSONObject().put("info", faqInfo(id, node));
        JSONArray ids = node.optJSONArray("children");
        if (ids != null) {
            JSONArray docs = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                JSONObject child = tree.optJSONObject(ids.getString(i));
                if (child != null) {
                    docs.put(faqInfo(ids.getString(i), child));
                }
            }
            reply.put("children", new JSONObject().put("numFound", docs.length()).put("docs", docs));
        }
        return reply.toString();
    }

    /** GET /help/mihome?province=&city=&...: the stores of the city, else of the province. */
    private static String miHome(ShopServer s, String province, String city) throws JSONException {
        JSONArray stores = s.data.optJSONArray("mihome");
        JSONArray inCity = new JSONArray();
        JSONArray inProvince = new JSONArray();
        for (int i = 0; stores != null && i < stores.length(); i++) {
            JSONObject store = stores.getJSONObject(i);
            if (store.optString("province").equals(province)) {
                inProvince.put(store);
                if (store.optString("city").equals(city)) {
                    inCity.put(store);
                }
            }
        }
        return (inCity.length() > 0 ? inCity : inProvince).toString();
    }

    /** GET /gift/list?uid=&start=&length=: one page of the account's gifts, and their total. */
    private static String giftList(ShopServer s, String uid, String start, String length) throws JSONException {
        JSONObject account = section(s, "accounts").optJSONObject(String.valueOf(uid));
        JSONArray gifts = account == null ? null : account.optJSONArray("gifts");
        int total = gifts == null ? 0 : gifts.length();
        int from = Integer.parseInt(start);
        int to = Math.min(total, from + Integer.parseInt(length));
        JSONArray page = new JSONArray();
        for (int i = from; i < to; i++) {
            JSONObject gift = section(s, "gifts").optJSONObject(gifts.getJSONObject(i).getString("id"));
            if (gift != null) {
                page.put(gift);
            }
        }
        return new JSONObject().put("coupons", page).put("total", total).toString();
    }

    /** GET /activity/info?pid=: the break-eggs event of the product. */
    private static String activityInfo(ShopServer s, String pid) throws JSONException {
        JSONObject event = section(s, "activities").optJSONObject(String.valueOf(pid));
        if (event == null) {
            return new JSONObject().toString();
        }
        return new JSONObject().put("fr_pic", event.optString("fr_pic")).put("bg_pic", event.optString("bg_pic"))
                .put("desc", event.optString("desc")).put("event_code", event.optString("event_code")).toString();
    }

    /**
     * GET /coupon/lucky?operator=draw&eventCode=&uid=: hands out the event's prizes in turn; the
     * prize becomes an unused coupon of the account (ShopServer.coupons).
     */
    private static String lucky(ShopServer s, String eventCode, String uid, AtomicInteger draws) throws JSONException {
        if (uid == null) {
            return failure(CODE_NO_ACCOUNT, "请先登录小米帐号");
        }
        JSONObject events = section(s, "activities");
        for (Iterator<String> keys = events.keys(); keys.hasNext(); ) {
            JSONObject event = events.getJSONObject(keys.next());
            if (event.optString("event_code").equals(eventCode)) {
                JSONArray prizes = event.getJSONArray("prizes");
                JSONObject prize = prizes.getJSONObject(draws.getAndIncrement() % prizes.length());
                JSONObject coupon = new JSONObject().put("couponId", s.newId())
                        .put("couponName", prize.getString("name")).put("value", prize.optString("value"))
                        .put("usableRange", prize.optString("usableRange"))
                        .put("endTime", String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400L))
                        .put("used", false);
                s.couponsOf(uid).put(coupon);
                return ShopServer.envelope(CODE_OK, "ok", new JSONObject().put("prize_name", prize.getString("name")));
            }
        }
        return failure(CODE_NO_EVENT, "活动已结束");
    }

    /** An error reply whose header.info carries the message the screen shows. */
    private static String failure(int code, String message) throws JSONException {
        return ShopServer.envelope(code, "error", message, null);
    }

    /**
     * GET /coupon/list?uid=&type=: the account's coupons (is_available: not used yet); type
     * "unused" keeps the unused ones.
     */
    private static String couponList(ShopServer s, String uid, String type) throws JSONException {
        JSONArray all = s.couponsOf(String.valueOf(uid));
        JSONArray list = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject coupon = all.getJSONObject(i);
            if (!"unused".equals(type) || !coupon.optBoolean("used")) {
                list.put(new JSONObject(coupon.toString()).put("is_available", !coupon.optBoolean("used")));
            }
        }
        return ShopServer.envelope(CODE_OK, "ok", list);
    }
}
