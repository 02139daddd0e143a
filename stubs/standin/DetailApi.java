/*
 * Stand-in shop API, product detail and choices (detail, variants, comments, bundles, insurance, agreements).
 * Part of the stand-in server (ShopServer).
 *
 * Data (data/detail.json): "details" [{product_id, goods_status:[{id, name, summary, price, status,
 * poster, color, tags}], albums:[poster], params:[image], comment_id, recommend:[product_id],
 * out_of_stock, tag_options, suite:[[goods id alternatives]...], phone_type, insurance/wallmount:
 * {goods_status:[{id, name, price}]}}] adds to a catalogue product what its detail shows; a catalogue
 * product without an entry is sold as one goods (its commodity_id at its sale_price). A goods that
 * JD has in stock (sales.json jd_products, see SalesApi) gets jd_status 1 and its jd_price.
 * "phone_suites" [{product_id, suite_key (B|S|Q), phone_type, market_price, goods_status:[the
 * suite as one goods], suite}] are the bundles offered with a phone; "accessories" holds further
 * goods that bundles name; "comments" {comment_id: [Comment]}; "agreements" {type: {title,
 * content}} (wallmount: content is a list of {name, content, url}). Every goods sits in a
 * "goods_status" list, where the cart (CartApi) finds it by id. Cart additions themselves are
 * answered by CartApi (/shopping/cart).
 *
 * GET /product/view?product[&version]: the product detail (top level, no envelope); the version
 * "1" adds the option table (props) of a product that has tag_options; the goods of a detail with a
 * phone_type carry it as their "suite". An unknown product answers
 * an error envelope, which holds no detail.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the product-detail routes that register attaches to the server, with every handler
 * reading the loaded data and the catalogue on each call. view merges a catalogue product with its
 * details entry, copying each goods and taking the min and max price only over goods whose status
 * is 1. It falls back to the catalogue price when no such goods exists. Bundle items resolve each
 * goods id through goods, which searches details, then phone_suites, then accessories, and takes
 * the first match. comments slices one page counted from 1, and commentStatistics counts grades 4
 * and up as good and 3 as general.
 */
final class DetailApi {
    private DetailApi() {
    }

    static void register(ShopServer s) {
        s.route("/product/view", r -> view(s, r.param("product"), r.param("version")));
        s.route("/product/recommend", r -> recommend(s, r.param("gid")));
        s.route("/comments/list", r -> comments(s, r.param("gid"), intOf(r.param("pageIndex"), 1),
                intOf(r.param("pageSize"), 30)));
        s.route("/comments/getDetail", r -> commentStatistics(s, r.param("gid")));
        s.route("/aggrement/get", r -> agreement(s, r.param("type")));
        s.route("/phone/getPurchaseSet", r -> purchaseSets(s, r.param("phoneType")));
        s.route("/product/batchedView", r -> batchedView(s, r.param("ids")));
    }

    private static int intOf(String text, int def) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** The entry of the list under the data key whose product_id is pid, or null. */
    static JSONObject entry(ShopServer s, String key, String pid) {
        JSONArray list = s.data.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e != null && e.optString("product_id").equals(pid)) {
                return e;
            }
        }
        return null;
    }

    /** The goods record of the id in the details, phone suites or accessories, or null. */
    private static JSONObject goods(ShopServer s, String gid) {
        for (String key : new String[] {"details", "phone_suites", "accessories"}) {
            JSONArray list = s.data.optJSONArray(key);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONArray goods = list.optJSONObject(i).optJSONArray("goods_status");
                for (int j = 0; goods != null && j < goods.length(); j++) {
                    if (goods.optJSONObject(j).optString("id").equals(gid)) {
                        return goods.optJSONObject(j);
                    }
                }
            }
        }
        return null;
    }

    /** GET /product/view: the catalogue product with its goods, album, parameters and options. */
    private static String view(ShopServer s, String pid, String version) throws JSONException {
        JSONObject p = pid == null ? null : s.products.get(pid);
        if (p == null) {
            return ShopServer.envelope(2001, "商品不存在", null);
        }
        JSONObject e = entry(s, "details", pid);
        String name = p.optString("name");
        JSONObject d = new JSONObject().put("id", pid).put("name", name).put("title", name)
                .put("desc", p.optString("desc")).put("poster", p.optString("poster"))
                .put("character", p.optString("character")).put("status", 1).put("product_stat", 1)
                .put("codever", 0).put("type", "tv".equals(p.optString("category")) ? "tv" : "common")
                .put("category", "phone".equals(p.optString("category")) ? 1 : 0);

        JSONArray goods = new JSONArray();
        JSONArray own = e == null ? null : e.optJSONArray("goods_status");
        if (own == null) {
            own = new JSONArray().put(new JSONObject().put("id", p.optString("commodity_id"))
                    .put("name", name).put("price", p.optString("sale_price")).put("status", 1)
                    .put("poster", p.optString("poster")));
        }
        String min = null;
        String max = null;
        for (int i = 0; i < own.length(); i++) {
            JSONObject g = new JSONObject(own.getJSONObject(i).toString());
            g.remove("tags");
            JSONObject jd = SalesApi.jdInStock(s, g.optString("id"));
            g.put("display", g.optString("display", g.optString("name"))).put("summary", g.optString("summary", "版本"))
                    .put("jd_status", jd == null ? 0 : 1).putOpt("jd_price", jd == null ? null : jd.optString("jd_price"));
            if (e != null && e.has("phone_type")) {
                g.put("suite", e.getString("phone_type")); // a phone's goods carry its type
            }
            if (g.optInt("status") == 1) {
                String price = g.optString("price");
                min = min == null || Double.parseDouble(price) < Double.parseDouble(min) ? price : min;
                max = max == null || Double.parseDouble(price) > Double.parseDouble(max) ? price : max;
            }
            goods.put(g);
        }
        d.put("goods_status", goods);
        d.put("price", min == null ? p.optJSONObject("price")
                : new JSONObject().put("min", min).put("max", max));

        // The first picture is the catalogue poster, which carries the price tag.
        JSONArray album = new JSONArray().put(new JSONObject().put("poster", p.optString("poster"))
                .put("desc", name).put("bgcolor", p.optString("bgcolor")).put("fontcolor", p.optString("fontcolor")));
        JSONArray pictures = e == null ? null : e.optJSONArray("albums");
        for (int i = 0; pictures != null && i < pictures.length(); i++) {
            album.put(new JSONObject().put("poster", pictures.getString(i)));
        }
        d.put("introduce", new JSONArray().put(new JSONObject().put("name", name).put("album", album)));
        if (e == null) {
            return d.toString();
        }

        JSONArray params = e.optJSONArray("params");
        if (params != null && params.length() > 0) {
            JSONArray view = new JSONArray();
            for (int i = 0; i < params.length(); i++) {
                view.put(new JSONObject().put("viewType", "plain")
                        .put("plainView", new JSONObject().put("img", params.getString(i))));
            }
            d.put("m_view", view).put("m_view_url", params.getString(0));
        }
        if (e.has("comment_id")) {
            d.put("comment_id", e.getString("comment_id"));
        }
        if (e.has("out_of_stock")) {
            d.put("out_of_stock", e.getString("out_of_stock"));
        }
        if (e.has("suite")) {
            JSONObject g = goods.getJSONObject(0);
            g.put("commodity_id", g.getString("id")).put("market_price", p.optString("market_price"))
                    .put("batch_view", batchView(s, e.getJSONArray("suite")));
        }
        if ("1".equals(version) && e.has("tag_options")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < own.length(); i++) {
                JSONObject g = own.getJSONObject(i);
                JSONArray tags = g.optJSONArray("tags");
                for (int j = 0; g.optInt("status") == 1 && tags != null && j < tags.length(); j++) {
                    list.put(new JSONObject().put("gid", g.getString("id")).put("tid", tags.getString(j)));
                }
            }
            d.put("props", new JSONObject().put("tag_options", e.getJSONArray("tag_options"))
                    .put("tag_options_list", list));
        }
        return d.toString();
    }

    /** A bundle's items: one object per item, its alternative goods under their ids. */
    private static JSONArray batchView(ShopServer s, JSONArray suite) throws JSONException {
        JSONArray view = new JSONArray();
        for (int i = 0; i < suite.length(); i++) {
            JSONArray alternatives = suite.getJSONArray(i);
            JSONObject item = new JSONObject();
            for (int j = 0; j < alternatives.length(); j++) {
                JSONObject g = goods(s, alternatives.getString(j));
                if (g == null) {
                    continue;
                }
                JSONObject style = new JSONObject().put("is_cos", false).put("name", g.optString("name"))
                        .put("image", g.optString("poster")).put("goods_id", g.getString("id"))
                        .put("mitvshop_color", g.optString("color")).put("price", g.optString("price"));
                item.put(g.getString("id"), new JSONObject().put("style", new JSONObject().put("default", style)));
            }
            view.put(item);
        }
        return view;
    }

    /** GET /product/recommend: the products the detail names, else the others of its category. */
    private static String recommend(ShopServer s, String pid) throws JSONException {
        JSONObject e = entry(s, "details", pid);
        if (e != null && e.has("recommend")) {
            return s.productsOf(e.getJSONArray("recommend")).toString();
        }
        JSONObject p = s.products.get(pid);
        JSONArray list = new JSONArray();
        for (JSONObject other : s.products.values()) {
            if (p != null && other != p && other.optString("category").equals(p.optString("category"))) {
                list.put(other);
            }
        }
        return list.toString();
    }

    /** GET /comments/list: one page (counted from 1) of the comments. */
    private static String comments(ShopServer s, String id, int page, int size) throws JSONException {
        JSONObject all = s.data.optJSONObject("comments");
        JSONArray list = all == null ? null : all.optJSONArray(String.valueOf(id));
        int total = list == null ? 0 : list.length();
        int current = Math.max(page, 1);
        JSONArray comments = new JSONArray();
        for (int i = (current - 1) * size; i < Math.min(total, current * size); i++) {
            comments.put(list.get(i));
        }
        JSONObject data = new JSONObject().put("total_count", total).put("page_current", page)
                .put("page_total", (total + size - 1) / size).put("comments", comments);
        return new JSONObject().put("code", 0).put("description", "").put("data", data).toString();
    }

    /** GET /comments/getDetail: how many comments there are, by grade (4-5 good, 3 general). */
    private static String commentStatistics(ShopServer s, String id) throws JSONException {
        JSONObject all = s.data.optJSONObject("comments");
        JSONArray list = all == null ? null : all.optJSONArray(String.valueOf(id));
        int good = 0;
        int general = 0;
        int bad = 0;
        for (int i = 0; list != null && i < list.length(); i++) {
            int grade = intOf(list.getJSONObject(i).optString("total_grade"), 0);
            if (grade >= 4) {
                good++;
            } else if (grade == 3) {
                general++;
            } else {
                bad++;
            }
        }
        JSONObject data = new JSONObject().put("comments_total", good + general + bad)
                .put("comments_good", good).put("comments_general", general).put("comments_bad", bad);
        return new JSONObject().put("code", 0).put("description", "").put("data", data).toString();
    }

    /** GET /aggrement/get: the agreement of the type; the wall mount one lists its parts as text. */
    private static String agreement(ShopServer s, String type) throws JSONException {
        JSONObject all = s.data.optJSONObject("agreements");
        JSONObject a = all == null ? null : all.optJSONObject(String.valueOf(type));
        if (a == null) {
            return new JSONObject().toString();
        }
        Object content = a.opt("content");
        return new JSONObject().put("title", a.optString("title")).put("caption", a.optString("title"))
                .put("variety", type).put("isHtml", false).put("content", String.valueOf(content)).toString();
    }

    /** GET /phone/getPurchaseSet: the bundles offered with the phone type, by their key. */
    private static String purchaseSets(ShopServer s, String phoneType) throws JSONException {
        JSONArray list = s.data.optJSONArray("phone_suites");
        JSONObject body = new JSONObject();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject suite = list.getJSONObject(i);
            if (suite.optString("phone_type").equals(phoneType)) {
                JSONObject g = suite.getJSONArray("goods_status").getJSONObject(0);
                body.put(suite.getString("suite_key"), new JSONObject().put("product_id", suite.getString("product_id"))
                        .put("product_name", g.optString("name")).put("price", g.optString("price"))
                        .put("market_price", suite.optString("market_price")));
            }
        }
        return ShopServer.envelope(0, "", body);
    }

    /** GET /product/batchedView?ids: the items of the phone bundle. */
    private static String batchedView(ShopServer s, String id) throws JSONException {
        JSONObject suite = entry(s, "phone_suites", id);
        if (suite == null) {
            return ShopServer.envelope(2001, "套装不存在", null);
        }
        return ShopServer.envelope(0, "", batchView(s, suite.getJSONArray("suite")));
    }
}
