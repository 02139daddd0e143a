/*
 * Reads a goods-status reply into one commodity's status, name, prices and its suite items,
 * grouped per batch_view entry. parse takes only the first goods_status element, builds the object
 * from its batch_view array through parseBatchView, and then fills the top-level fields from that
 * same element. An empty reply, a missing or empty goods_status, a missing batch_view or a failure
 * inside batch_view all yield null rather than an empty object. check() and canBuy() are then
 * asked about the result.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BactchViewReponse {

    private static final String TAG = BactchViewReponse.class.getCanonicalName();

    public static final int TYPE_SALE = 1;
    public static final int TYPE_PRESALES = 2;
    public static final int TYPE_MIAOSHA = 3;

    public CheckoutResponse.Header header = new CheckoutResponse.Header();
    public String commodity_id = null;
    /**
     * One inner list per batch_view element, in array order; each inner list holds that element's
     * items in the order its keys are iterated.
     */
    public List<List<SuiteItem>> suiteItems = new ArrayList<List<SuiteItem>>();
    //status = 1: 可购买
    public int status = 0;
    public String name;
    public String price;
    // BactchViewReponse只能获取到主产品原价，配件的信息，需要从suiteItems获取
    public String market_price;


    public static BactchViewReponse parse(String res) {

        BactchViewReponse result = null;
        if (TextUtils.isEmpty(res)) {

            return result;
        }

        try {
            JSONObject jsonObject = new JSONObject(res);
            // No header is parsed here, so header keeps its default value.
            JSONArray goods_statuss = jsonObject.optJSONArray("goods_status");
            if (goods_statuss != null) {
                int len = goods_statuss.length();
                if (len > 0) {
                    JSONObject good_status = goods_statuss.getJSONObject(0);

                    JSONArray body = good_status.optJSONArray("batch_view");

                    // parseBatchView returns null when batch_view is missing, and parse then
                    // returns null as well.
                    result = parseBatchView(body);
                    if (result == null) {
                        return null;
                    }
                    // These use get*, so a missing key throws. The exception is caught below, and
                    // parse returns the result with its suite items and only the fields set before
                    // the missing one.
                    result.status = good_status.getInt("status");
                    result.name = good_status.getString("name");
                    result.commodity_id = good_status.getString("commodity_id");
                    result.market_price = good_status.getString("market_price");
                    result.price = good_status.getString("price");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    private static BactchViewReponse parseBatchView(JSONArray body) {

        if (body == null)
            return null;

        BactchViewReponse result = null;
        try {
            result = new BactchViewReponse();
            int size = body.length();
            Log.e(TAG, " body size : " + size);
            List<SuiteItem> tmpPhoneSuiteList;
            for (int i = 0; i < size; i++) {
                tmpPhoneSuiteList = new ArrayList<SuiteItem>();
                Iterator<String> iter = body.getJSONObject(i).keys();
                while (iter.hasNext()) {
                    SuiteItem suitItem = new SuiteItem();

                    String key = iter.next();
                    Log.e(TAG, "i = " + i + " key : " + key);
                    // Each key maps to an object whose style.default object holds the item's
                    // fields.
                    JSONObject suiteItemObject = body.getJSONObject(i).optJSONObject(key).optJSONObject("style").optJSONObject("default");
                    // Items flagged is_cos are left out. The group is still added when every item
                    // is skipped, so an inner list can be empty.
                    if (suiteItemObject.optBoolean("is_cos")) {
                        Log.e(TAG, "is_cos = true for name : " + suiteItemObject.optString("name"));
                        continue;
                    }
                    suitItem.name = suiteItemObject.optString("name");
                    suitItem.image = suiteItemObject.optString("image");
                    suitItem.commodity_id = suiteItemObject.optString("goods_id");
                    // mitvshop_color replaces the SuiteItem default only when it is non-empty.
                    if (suiteItemObject.optString("mitvshop_color") != null) {

                        if (!suiteItemObject.optString("mitvshop_color").isEmpty()) {
                            suitItem.mitvshop_color = suiteItemObject.optString("mitvshop_color");
                        }
                    }
                    suitItem.price = suiteItemObject.optString("price");
                    Log.e(TAG, " name : " + suitItem.name);
                    Log.e(TAG, " image : " + suitItem.image);
                    Log.e(TAG, " commodity_id : " + suitItem.commodity_id);
                    Log.e(TAG, " mitvshop_color : " + suitItem.mitvshop_color);
                    tmpPhoneSuiteList.add(suitItem);
                }
                result.suiteItems.add(tmpPhoneSuiteList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException while walking batch_view throws away everything parsed so far, and
            // null is returned.
            result = null;
        }

        return result;
    }

    /**
     * True when at least one batch_view group was parsed, even if every group is empty.
     */
    public boolean check() {

        if (suiteItems != null && suiteItems.size() > 0) {
            return true;
        }
        return false;
    }

    public boolean canBuy() {
        // The default 0 and every value other than 1 mean the commodity cannot be bought.
        return status == 1;
    }

    public static class SuiteItem {

        public String name = null;
        public String image = null;
        public String commodity_id = null;
        /**
         * Default colour string, kept when the item gives none.
         */
        public String mitvshop_color = "#19ffffff";
        public String price = null;
    }


}
