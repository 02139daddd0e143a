/*
 * Holds one parsed checkout reply plus client-side state that the screens add to it. parse reads
 * the header first and reads the body only when the code is 0, so on failure every list stays
 * empty and address and coupon stay null. The delivery-time and invoice helpers select entries by
 * comparing values as text. The fake-cart methods keep a local list keyed by goods id, which the
 * name, count and price helpers total up. The suite map links goods ids to suite item ids, taken
 * from the server or added by addSuite.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Pair;

import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A checkout: {header:{code,desc,info}, body:{address:{Address}, amount, productMoney, shipment,
 * postFreeBalance, total, cartList:[cart item], deliverTimeList:[{value,desc,checked}],
 * invoiceList:[{value,desc,checked}], invoice_title, coupon:{title,code,value,usableRange,endTime,
 * type}, suiteMaps:{gid:suite item id}, supportUcashier}}. The fake cart is the client-side cart of
 * anonymous purchases and is never sent by the server.
 */
public class CheckoutResponse {
    public Header header = new Header();
    public CheckoutInfo body = new CheckoutInfo();
    public int count;
    /**
     * getFakeOrderName uses this as the display name only when the fake cart is empty.
     */
    public String goodName;
    public boolean supportUcashier;

    public static class Header {
        /**
         * -1 marks a missing header, so only a real code of 0 counts as success.
         */
        public int code = -1;
        public String desc;
        public String info;

        /**
         * Reads root.header; without it code stays -1.
         */
        public static Header parse(JSONObject root) {
            Header header = new Header();
            JSONObject json = root.optJSONObject("header");
            if (json != null) {
                header.code = json.optInt("code", -1);
                // optString gives an empty string for a missing key, so desc and info are null
                // only when the header object itself is absent.
                header.desc = json.optString("desc");
                header.info = json.optString("info");
            }
            return header;
        }
    }

    public static class CheckoutInfo {
        public Address address;
        public String amount;
        public String productMoney;
        public String shipment;
        public String postFreeBalance;
        public int total;
        public List<ShopCartProductListItem> cartList = new ArrayList<ShopCartProductListItem>();
        /**
         * Only the fake-cart methods below fill this list; parse never does.
         */
        public List<FakeCartListItem> fakeCartList = new ArrayList<FakeCartListItem>();
        public List<DeliverTime> deliverTimeList = new ArrayList<DeliverTime>();
        public List<Invoice> invoiceList = new ArrayList<Invoice>();
        public String invoice_title;
        public Coupon coupon;
        /**
         * Keys are goods ids and values are suite item ids.
         */
        public Map<String, String> suiteMaps = new HashMap<String, String>();
    }

    public static class DeliverTime {
        public int value;
        public String desc;
        public boolean checked;
    }

    public static class Invoice {
        public String value;
        public String desc;
        public boolean checked;
    }

    public static class FakeCartListItem {
        public String pid;
        public String gid;
        public String goodsId;
        public String suiteItemId;
        public String product_name;
        public String price;
        public String image_url;
        public int num;
        /**
         * addFakeCartListItem caps a raised count at this value. The count of a new line and the
         * count set through editProductListItemNum are taken as given.
         */
        public int buy_limit = Integer.MAX_VALUE;

        /**
         * Unit price times count, as a plain number text.
         */
        public String getSubtotal() {
            // price must be numeric text. A price of "12.5" with num 2 gives 25.0, which
            // Util.getSimplePrice then formats.
            return Util.getSimplePrice(Double.parseDouble(price) * num);
        }
    }

    /**
     * Never returns null; empty or unreadable text gives code -1.
     */
    public static CheckoutResponse parse(String text) {
        CheckoutResponse result = new CheckoutResponse();
        // Empty text returns the default object, whose header code is -1.
        if (TextUtils.isEmpty(text)) {
            return result;
        }
        try {
            JSONObject root = new JSONObject(text);
            result.header = Header.parse(root);
            JSONObject body = root.optJSONObject("body");
            // A non-zero code or a missing body returns only the header and leaves body at its
            // empty defaults.
            if (result.header.code != 0 || body == null) {
                return result;
            }
            CheckoutInfo info = result.body;
            JSONObject address = body.optJSONObject("address");
            if (address != null) {
                info.address = Address.parse(address);
            }
            info.amount = body.optString("amount");
            info.productMoney = body.optString("productMoney");
            info.shipment = body.optString("shipment");
            info.postFreeBalance = body.optString("postFreeBalance");
            info.total = body.optInt("total");
            info.invoice_title = body.optString("invoice_title");
            result.supportUcashier = body.optBoolean("supportUcashier");
            JSONArray cart = body.optJSONArray("cartList");
            if (cart != null) {
                for (int i = 0; i < cart.length(); i++) {
                    // getJSONObject throws on an entry that is not an object. The catch below then
                    // keeps whatever was parsed up to that point, and the same holds for the later
                    // lists.
                    info.cartList.add(ShopCartProductListItem.parse(cart.getJSONObject(i)));
                }
            }
            JSONArray times = body.optJSONArray("deliverTimeList");
            if (times != null) {
                for (int i = 0; i < times.length(); i++) {
                    JSONObject t = times.getJSONObject(i);
                    DeliverTime time = new DeliverTime();
                    time.value = t.optInt("value");
                    time.desc = t.optString("desc");
                    time.checked = t.optBoolean("checked");
                    info.deliverTimeList.add(time);
                }
            }
            JSONArray invoices = body.optJSONArray("invoiceList");
            if (invoices != null) {
                for (int i = 0; i < invoices.length(); i++) {
                    JSONObject t = invoices.getJSONObject(i);
                    Invoice invoice = new Invoice();
                    invoice.value = t.optString("value");
                    invoice.desc = t.optString("desc");
                    invoice.checked = t.optBoolean("checked");
                    info.invoiceList.add(invoice);
                }
            }
            JSONObject coupon = body.optJSONObject("coupon");
            if (coupon != null) {
                info.coupon = new Coupon();
                info.coupon.title = coupon.optString("title");
                info.coupon.code = coupon.optString("code");
                info.coupon.value = coupon.optString("value");
                info.coupon.usableRange = coupon.optString("usableRange");
                info.coupon.endTime = coupon.optString("endTime");
                // A missing type falls back to Coupon.TYPE_MANUAL, and a missing is_available
                // counts as true.
                info.coupon.type = coupon.optString("type", Coupon.TYPE_MANUAL);
                info.coupon.is_available = coupon.optBoolean("is_available", true);
            }
            JSONObject suites = body.optJSONObject("suiteMaps");
            if (suites != null) {
                JSONArray names = suites.names();
                // names() is null for an empty object, hence the null check inside the loop
                // condition.
                for (int i = 0; names != null && i < names.length(); i++) {
                    info.suiteMaps.put(names.getString(i), suites.optString(names.getString(i)));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String getSelectedDeliverTimeValue() {
        // The first checked entry wins; with none checked, the empty string is returned.
        for (DeliverTime time : body.deliverTimeList) {
            if (time.checked) {
                return String.valueOf(time.value);
            }
        }
        return "";
    }

    public void setDeliverTimeSelectedByValue(String value) {
        for (DeliverTime time : body.deliverTimeList) {
            // Every entry is rewritten, so only entries whose value matches stay checked, and a
            // value that matches nothing clears them all. With values 1, 2 and 3, the text "2"
            // leaves only the second checked.
            time.checked = String.valueOf(time.value).equalsIgnoreCase(value);
        }
    }

    public String getSelectedInvoiceValue() {
        for (Invoice invoice : body.invoiceList) {
            if (invoice.checked) {
                return String.valueOf(invoice.value);
            }
        }
        return "";
    }

    public void setInvoiceSelectedByValue(String value) {
        for (Invoice invoice : body.invoiceList) {
            // Matching ignores case, and a null value here becomes the text "null".
            invoice.checked = String.valueOf(invoice.value).equalsIgnoreCase(value);
        }
    }

    /**
     * The payment method of the order: the shop's own cashier.
     */
    public String getCurrentPayId() {
        return "1";
    }

    /**
     * The goods of the checkout as one line for the pay screens.
     */
    public String getDisplayName() {
        // The count passed on is the larger of the summed line counts and body.total, so lines of
        // 1 and 2 with a total of 0 give 3. With no server lines, the fake cart's name is used
        // instead.
        List<String> names = new ArrayList<String>();
        int total = 0;
        for (ShopCartProductListItem item : body.cartList) {
            names.add(item.product_name);
            total += item.num;
        }
        if (names.isEmpty()) {
            return getFakeOrderName();
        }
        return Util.generateProductName(names, Math.max(total, body.total));
    }

    public ShopCartProductListItem findItemByGoodsId(String gid) {
        for (ShopCartProductListItem item : body.cartList) {
            if (item.gid != null && item.gid.equalsIgnoreCase(gid)) {
                return item;
            }
        }
        return null;
    }

    public ShopCartProductListItem findItemByItemId(String itemId) {
        for (ShopCartProductListItem item : body.cartList) {
            if (item.itemId != null && item.itemId.equalsIgnoreCase(itemId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Count of the goods in the server cart, 0 when absent.
     */
    public int getGoodNum(String gid) {
        ShopCartProductListItem item = findItemByGoodsId(gid);
        return item == null ? 0 : item.num;
    }

    public void addSuite(String gid, String suiteItemId) {
        body.suiteMaps.put(gid, suiteItemId);
    }

    public String findSuiteItemId(String gid) {
        return body.suiteMaps.get(gid);
    }

    /**
     * Adds goods to the fake cart, or raises the count of goods already there (up to buy_limit).
     */
    public void addFakeCartListItem(String pid, String gid, String suiteItemId, String name, String price,
                                    String imageUrl, int num) {
        // Goods ids are compared ignoring case, so ids that differ only in case merge into one
        // line. An existing count of 2 with buy_limit 3, plus 5 more, gives 3.
        FakeCartListItem item = getFakeItemById(gid);
        if (item != null) {
            item.num = Math.min(item.num + num, item.buy_limit);
            return;
        }
        item = new FakeCartListItem();
        item.pid = pid;
        item.gid = gid;
        // goodsId repeats gid, so either field can be read.
        item.goodsId = gid;
        item.suiteItemId = suiteItemId;
        item.product_name = name;
        item.price = price;
        item.image_url = imageUrl;
        item.num = num;
        body.fakeCartList.add(item);
    }

    public void removeFakeCartListItem(String gid) {
        FakeCartListItem item = getFakeItemById(gid);
        if (item != null) {
            // Only the first line with that goods id is removed.
            body.fakeCartList.remove(item);
        }
    }

    public void editProductListItemNum(String gid, int num) {
        FakeCartListItem item = getFakeItemById(gid);
        if (item != null) {
            // The count is stored exactly as given, and an unknown gid is ignored.
            item.num = num;
        }
    }

    public void flushFakeCart() {
        body.fakeCartList.clear();
    }

    public FakeCartListItem getFakeItemById(String gid) {
        for (FakeCartListItem item : body.fakeCartList) {
            if (item.gid != null && item.gid.equalsIgnoreCase(gid)) {
                return item;
            }
        }
        return null;
    }

    public int getFakeGoodNum(String gid) {
        FakeCartListItem item = getFakeItemById(gid);
        return item == null ? 0 : item.num;
    }

    public int getFirstItemNum() {
        // The count of the first fake-cart line, or 0 when the fake cart is empty.
        return body.fakeCartList.isEmpty() ? 0 : body.fakeCartList.get(0).num;
    }

    /**
     * Goods id and count of each line of the fake cart.
     */
    public List<Pair<String, Integer>> getFakeGoodList() {
        List<Pair<String, Integer>> list = new ArrayList<Pair<String, Integer>>();
        for (FakeCartListItem item : body.fakeCartList) {
            list.add(new Pair<String, Integer>(item.gid, item.num));
        }
        return list;
    }

    public int getFakeTotal() {
        int total = 0;
        for (FakeCartListItem item : body.fakeCartList) {
            total += item.num;
        }
        return total;
    }

    public String getFakeTotalPrice() {
        double sum = 0;
        for (FakeCartListItem item : body.fakeCartList) {
            // Unit price times count is summed over all lines and formatted once at the end. Lines
            // of 2 × "10" and 1 × "5.5" give 25.5.
            sum += Double.parseDouble(item.price) * item.num;
        }
        return Util.getSimplePrice(sum);
    }

    public String getFakeOrderName() {
        List<String> names = new ArrayList<String>();
        for (FakeCartListItem item : body.fakeCartList) {
            names.add(item.product_name);
        }
        // goodName fills in only when the fake cart is empty, and the count passed on is then 0.
        if (names.isEmpty() && goodName != null) {
            names.add(goodName);
        }
        return Util.generateProductName(names, getFakeTotal());
    }
}
