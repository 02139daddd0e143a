/*
 * Stand-in shop API, home area: the home page layers, one layer as a category, the app settings,
 * the gift count and the recommendation experiment id. Part of the stand-in server (ShopServer).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HomeApi {
    private HomeApi() {
    }

    static void register(ShopServer s) {
        s.route("/product/homepage", r -> homePage(s));
        s.route("/category/homepage", r -> category(s, r.param("category")));
        s.route("/setting", r -> new JSONObject()
                .put("qr_size", s.data.optJSONObject("settings").optInt("qr_size", 100)).toString());
        s.route("/gift/count", r -> giftCount(s, r.param("uid")));
        s.route("/tracker", r -> "{}"); // statistics are taken and dropped
        s.route("/tracks", r -> "{\"status\":\"ok\"}");
        s.route("/rec/eid", r -> new JSONObject()
                .put("exp_id", "exp-" + Integer.toHexString(String.valueOf(r.param("did")).hashCode()))
                .toString());
    }

    /**
     * GET /product/homepage: the home layers of the catalogue, products filled in; a banner
     * (scroll layer) entry carries the url of its poster.
     */
    private static String homePage(ShopServer s) throws JSONException {
        JSONArray layers = s.data.getJSONArray("home");
        JSONArray categories = new JSONArray();
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            JSONObject category = new JSONObject(layer.toString());
            JSONArray products = s.productsOf(layer.optJSONArray("products"));
            for (int j = 0; "scroll".equals(layer.optString("type")) && j < products.length(); j++) {
                JSONObject banner = new JSONObject(products.getJSONObject(j).toString()); // a copy
                products.put(j, banner.put("url", banner.optString("poster")));
            }
            category.put("products", products);
            category.put("total", products.length());
            categories.put(category);
        }
        return new JSONObject().put("categories", categories).toString();
    }

    /** GET /category/homepage?category=: one home layer with its products. */
    private static String category(ShopServer s, String id) throws JSONException {
        JSONArray layers = s.data.getJSONArray("home");
        for (int i = 0; i < layers.length(); i++) {
            JSONObject layer = layers.getJSONObject(i);
            if (layer.getString("id").equals(id)) {
                JSONArray products = s.productsOf(layer.optJSONArray("products"));
                return new JSONObject().put("type", layer.getString("type")).put("id", id)
                        .put("title", layer.getString("title")).put("total", products.length())
                        .put("products", products).put("parent", new JSONObject()
                                .put("banner", layer.optString("poster")).put("bg", layer.optString("poster")))
                        .toString();
            }
        }
        return BrowseApi.category(s, id);
    }

    /** GET /gift/count?uid=: the account's coupons, and how many of them are new. */
    private static String giftCount(ShopServer s, String uid) throws JSONException {
        JSONObject accounts = s.data.optJSONObject("accounts");
        JSONObject account = accounts == null ? null : accounts.optJSONObject(String.valueOf(uid));
        JSONArray gifts = account == null ? null : account.optJSONArray("gifts");
        int total = gifts == null ? 0 : gifts.length();
        int fresh = 0;
        for (int i = 0; i < total; i++) {
            if (gifts.getJSONObject(i).optBoolean("new")) {
                fresh++;
            }
        }
        return new JSONObject().put("new", fresh).put("total", total).toString();
    }
}
