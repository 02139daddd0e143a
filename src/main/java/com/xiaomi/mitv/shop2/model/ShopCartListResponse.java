/*
 * Parses a shopping-cart or checkout JSON reply into a response header, totals, cart lines and a
 * list of bargain "gather" goods. parse checks the header code, chooses either body or body.result
 * according to isShopCart, and passes it to parseBody. parseBody builds each cart line with
 * ShopCartProductListItem.parse and lifts insurance and wall-mount details from those lines to the
 * top level. GatherorderInfoGood holds one gather good together with its selectable sub-choices,
 * and its buy flags are shared between the parent and those sub-choices.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopCartListResponse {
    /**
     * Equal to Integer.MAX_VALUE, the same value parseBody assigns as the buy limit of a gather
     * good whose limit field is missing.
     */
    public static final int MAX_COUNT = Integer.MAX_VALUE;

    public String totalprice;
    public String postFreeBalance;
    public int total;
    /**
     * A default header is set here, so callers get a header object back even when the content is
     * empty or fails to parse.
     */
    public CheckoutResponse.Header header = new CheckoutResponse.Header();
    public List<ShopCartProductListItem> items = new ArrayList<ShopCartProductListItem>();
    public List<GatherorderInfoGood> goods = new ArrayList<GatherorderInfoGood>();
    public boolean hasInsurance = false;
    public String mInsuranceGoodsId;
    public String mInsuranceName;
    public String mInsurancePrice;
    public String mInsuranceParent;
    public String mWallMountGoodsId;
    public String mWallParent;

    /**
     * Body fields are read only when the header code is 0. With isShopCart true the body object
     * itself is parsed; otherwise only its "result" child is parsed, and nothing happens if that
     * child is absent. A JSONException thrown partway keeps whatever was already filled in.
     */
    public static ShopCartListResponse parse(String content, boolean isShopCart) {
        ShopCartListResponse result = new ShopCartListResponse();

        if(!TextUtils.isEmpty(content)) {
            try {
                JSONObject data = new JSONObject(content);
                CheckoutResponse.Header header = CheckoutResponse.Header.parse(data);
                result.header = header;
                if(header.code == 0) {
                    JSONObject json = data.optJSONObject("body");
                    if(json != null ) {
                        JSONObject physical = null;
                        if(!isShopCart) {
                            physical = json.optJSONObject("result");
                            if(physical != null) {
                                parseBody(result,physical);
                            }
                        } else {
                            parseBody(result,json);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fills result from one body object; a list entry that is not a JSON object throws and stops
     * both loops.
     */
    private static void parseBody(ShopCartListResponse result, JSONObject json) throws JSONException {
        result.totalprice = json.optString("totalprice");
        result.postFreeBalance = json.optString("postFreeBalance");
        result.total = json.optInt("total",0);
        JSONArray items = json.optJSONArray("items");
        if(items != null) {
            int itemCount = items.length();
            for (int m = 0; m < itemCount; ++m) {
                JSONObject item = items.getJSONObject(m);
                ShopCartProductListItem tmp = ShopCartProductListItem.parse(item);
                // If several lines carry insurance, the last one's details and itemId overwrite
                // the earlier ones.
                if(tmp.hasInsurance) {
                    result.hasInsurance = true;
                    result.mInsuranceGoodsId = tmp.mInsuranceGoodsId;
                    result.mInsuranceName = tmp.mInsuranceName;
                    result.mInsurancePrice = tmp.mInsurancePrice;
                    result.mInsuranceParent = tmp.itemId;
                }
                // The first wall-mount id found is kept. Lines without one leave the id null, so
                // the check passes again and mWallParent moves on to the next line. For example,
                // with lines A (no wallMount) and B (goods_id "7"), the result is id "7" with
                // parent B; if no line has one, mWallParent ends as the last line's itemId.
                if(result.mWallMountGoodsId == null) {
                    result.mWallMountGoodsId = tmp.mWallMountGoodsId;
                    result.mWallParent = tmp.itemId;
                }
                result.items.add(tmp);
            }
        }

        JSONArray goods = json.optJSONArray("bargain_gather_info");
        if(goods != null){
            int goodCount = goods.length();
            for(int m = 0;m<goodCount; ++m) {
                JSONObject good = goods.getJSONObject(m);
                GatherorderInfoGood goodInfo = new GatherorderInfoGood();
                goodInfo.pid = good.optString("commodity_id");
                goodInfo.gid = good.optString("product_id");
                goodInfo.price = good.optString("price");
                goodInfo.salePrice = good.optString("salePrice");
                goodInfo.selectable = good.optBoolean("selectable");
                goodInfo.item_name = good.optString("short_name");
                goodInfo.image_url = good.optString("image_url");
                goodInfo.actId = good.optString("actId");
                // Goods tied to an activity take their limit from "num"; the others take it from
                // "buy_limit". Either way, a missing field gives Integer.MAX_VALUE.
                if(TextUtils.isEmpty(goodInfo.actId)) {
                    goodInfo.buy_limit = good.optInt("buy_limit", Integer.MAX_VALUE);
                }else {
                    goodInfo.buy_limit = good.optInt("num",Integer.MAX_VALUE);
                }
                // Sub-choices come from the selecInfo object, one per key, in the order its keys
                // iterate. The key itself is not stored; each sub-good takes its id from goodsId
                // and inherits salePrice, buy limit, actId and pid from the parent.
                if(goodInfo.selectable) {
                    JSONObject selectList = good.optJSONObject("selecInfo");
                    if(selectList != null) {
                        Iterator<String> itr = selectList.keys();
                        while(itr.hasNext()) {
                            String id = itr.next();
                            JSONObject info = selectList.getJSONObject(id);
                            GatherorderInfoGood subGood = new GatherorderInfoGood();
                            subGood.gid = info.optString("goodsId");
                            subGood.image_url = info.optString("image_url");
                            subGood.item_name = info.optString("product_name");
                            subGood.price = info.optString("price");
                            subGood.salePrice = goodInfo.salePrice;
                            subGood.buy_limit = goodInfo.buy_limit;
                            subGood.actId = goodInfo.actId;
                            subGood.pid = goodInfo.pid;

                            // subGoodSet mirrors the sub-good ids for find; if ids repeat, the set
                            // keeps one copy while selectInfos keeps both.
                            goodInfo.subGoodSet.add(subGood.gid);

                            goodInfo.selectInfos.add(subGood);
                        }
                    }
                }
                result.goods.add(goodInfo);
            }
        }
    }

    /**
     * One gather good; selectInfos holds its choosable variants, and buy state is tracked on both
     * the parent and each variant.
     */
    public static class GatherorderInfoGood {
        /**
         * Goods ID
         */
        public String gid;

        /**
         * Product ID
         */
        public String pid;

        public String price;

        public String salePrice;

        public boolean selectable;
        public List<GatherorderInfoGood> selectInfos = new ArrayList<GatherorderInfoGood>();
        public HashSet<String> subGoodSet = new HashSet<String>();
        public String item_name;
        public String image_url;

        /**
         * Starts at -1 until setId assigns a value.
         */
        public int id ;
        public String actId;
        public int buy_limit;
        private boolean isBuy = false;
        public GatherorderInfoGood(){
            id = -1;
        }

        /**
         * Gives the same id to the parent and to every sub-good.
         */
        public void setId(int id) {
            this.id = id;
            for(GatherorderInfoGood good :selectInfos) {
                good.id = id;
            }
        }

        /**
         * Setting false also clears every sub-good's flag; setting true marks only the parent.
         */
        public void setBuy(boolean buy) {
            this.isBuy = buy;
            if(!buy) {
                for (GatherorderInfoGood good : selectInfos) {
                    good.isBuy = false;
                }
            }
        }
        /**
         * True when the parent or any sub-good is marked as bought.
         */
        public boolean isBuy(){
            return isBuy || isSubItemBuy();
        }
        private boolean isSubItemBuy() {
            for (GatherorderInfoGood good : selectInfos) {
                if (good.isBuy) {
                    return true;
                }
            }
            return false;
        }
        /**
         * The parent's own gid is compared ignoring case, while sub-good ids must match the set
         * exactly.
         */
        public boolean find(String gid) {
            return this.gid.equalsIgnoreCase(gid) || subGoodSet.contains(gid);
        }
        /**
         * Marks the parent when goodId equals its gid, ignoring case. Otherwise it marks the first
         * matching sub-good and copies that sub-good's image to the parent. For example, with gid
         * "A" and sub-goods "B" and "C", markIfBuy("c") marks C and shows C's image. With no
         * match, nothing changes.
         */
        public void markIfBuy(String goodId) {
            if(!gid.equalsIgnoreCase(goodId)) {
                for(GatherorderInfoGood subGood :selectInfos) {
                    if(subGood.gid.equalsIgnoreCase(goodId)) {
                        subGood.isBuy = true;
                        image_url = subGood.image_url;
                        return;
                    }
                }
            }else {
                this.isBuy = true;
            }
        }
    }

    /**
     * Gather good whose text fields are empty strings rather than null; pid is left unset and id
     * stays -1.
     */
    public static class FakeGatherorderInfoGood extends ShopCartListResponse.GatherorderInfoGood {
        public FakeGatherorderInfoGood() {
            this.gid = "";
            this.price = "";
            this.salePrice = "";
            this.item_name = "";
            this.image_url = "";
            actId = "";
        }

    }
}
