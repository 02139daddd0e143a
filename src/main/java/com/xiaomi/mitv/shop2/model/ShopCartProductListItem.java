/*
 * Builds one cart line from a JSON object, including the ids, quantity, subtotal, limit and image,
 * plus optional insurance and wall-mount details read from "properties". ShopCartListResponse
 * calls parse for each item and compares lines by itemId.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import org.json.JSONObject;

public class ShopCartProductListItem{
    public String product_name;
    public String gid;
    public String pid;
    public int num;
    public String subtotal;
    public int buy_limit;
    public String itemId;
    public String image_url;
    public boolean hasInsurance = false;
    public String mInsuranceGoodsId;
    public String mInsuranceName;
    public String mInsurancePrice;
    public String mWallMountGoodsId = null;
    public boolean canChangeNum = true;

    public static ShopCartProductListItem parse(JSONObject json) {
        ShopCartProductListItem item = new ShopCartProductListItem();
        item.product_name = json.optString("product_name");
        item.gid = json.optString("product_id");
        item.pid = json.optString("commodity_id");
        item.num = json.optInt("num");
        item.subtotal = json.optString("subtotal");
        item.buy_limit = json.optInt("buy_limit");
        item.itemId = json.optString("itemId");
        item.image_url = json.optString("image_url");
        // A missing can_change_num reads as false, replacing the field's default of true.
        item.canChangeNum = json.optBoolean("can_change_num");
        // When product_id is empty, the numeric "pid" is used instead; if that is also absent,
        // optInt gives 0 and gid becomes "0".
        if(TextUtils.isEmpty(item.gid)) {
            item.gid = String.valueOf(json.optInt("pid"));
        }
        JSONObject properties = json.optJSONObject("properties");
        if(properties != null) {
            JSONObject insurance = properties.optJSONObject("insurance");
            if(insurance != null) {
                String insname = insurance.optString("name");
                // Insurance counts only when it has a non-empty name; an insurance object with
                // only an id or price is ignored.
                if(!TextUtils.isEmpty(insname)) {
                    item.hasInsurance = true;
                    item.mInsuranceName = insurance.optString("name");
                    item.mInsurancePrice = insurance.optString("price");
                    item.mInsuranceGoodsId = insurance.optString("goods_id");
                }
            }

            JSONObject wallMount = properties.optJSONObject("wallMount");
            if(wallMount != null) {
                // A wallMount object without goods_id yields "" rather than null, which still
                // counts as found in ShopCartListResponse.
                item.mWallMountGoodsId = wallMount.optString("goods_id");
            }
        }
        return item;
    }

    /**
     * Lines are equal when their itemId strings match ignoring case; other fields are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if(o != null && o instanceof ShopCartProductListItem) {
            ShopCartProductListItem tmpItem = (ShopCartProductListItem) o;
            return tmpItem.itemId.equalsIgnoreCase(itemId);
        }
        return false;
    }
}
