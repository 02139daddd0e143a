/*
 * Turns an order-list JSON reply into a header plus a list of Order objects, and can write the
 * orders back out as JSON. Each Order holds its products, its status text and optional
 * jd_order_info details. parse always returns an object: when the string is empty or the JSON
 * cannot be read, callers get the default header and an empty list. Order and Product each build
 * their own JSONObject, and the outer toJSONObject gathers them under "data". JDInfo and the
 * traces list are not written out by any toJSONObject here, and parse never fills traces.
 */
package com.xiaomi.mitv.shop2.model;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListOrderResponse
{
    private static final String TAG = "ListOrderResponse";

    /**
     * Starts as a default Header, so the field is never null even when parse returns early on an
     * empty string; parse replaces it with the parsed header.
     */
    public CheckoutResponse.Header header = new CheckoutResponse.Header();

    /**
     * Backing list for getOrderList. It starts empty, and parse swaps in a new list only once it
     * reaches the body, so an error code or a missing body leaves it empty.
     */
    private List<Order> mOderList = new ArrayList<Order>();


    /**
     * payEnable lets the body be read even when header.code is not 0. On malformed JSON the
     * JSONException is printed and the object built so far is returned. Orders parsed before the
     * failure are dropped, because setOrderList runs only after the loop finishes.
     */
    public static ListOrderResponse parse(String jsonString, boolean payEnable)
    {
        ListOrderResponse oderlist = new ListOrderResponse();
        // Empty or null input returns the default object with no orders, so callers never receive
        // null.
        if (TextUtils.isEmpty(jsonString)) {
            return oderlist;
        }

        Order mOrder = null;
        List<Order> tmpOderList = new ArrayList<Order>();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            CheckoutResponse.Header header = CheckoutResponse.Header.parse(jsonObject);
            oderlist.header = header;

            // Example: code 0, or payEnable true, reads the body; code 5 with payEnable false
            // returns the header alone with an empty list.
            if (oderlist.header.code == 0 || payEnable) {
                JSONObject bodyUser = jsonObject.optJSONObject("body");
                if (bodyUser == null) {
                    // Overwrites the server's code, so a reply with code 0 but no body object no
                    // longer has code 0.
                    oderlist.header.code = Integer.MIN_VALUE;
                } else {
                    {
                        // A missing "data" array still reaches setOrderList, which then gets an
                        // empty list.
                        JSONArray jsonArray = bodyUser.optJSONArray("data");
                        if (jsonArray != null) {
                            int count = jsonArray.length();
                            Log.e(TAG, " order size : " + count);
                            for (int i = 0; i < count; i++) {
                                // getJSONObject throws if an element is not an object, and that
                                // aborts the whole parse through the catch below.
                                JSONObject data = jsonArray.getJSONObject(i);
                                mOrder = new Order();
                                // optString gives "" for missing keys, so these string fields are
                                // never null after parsing.
                                mOrder.order_id = data.optString("order_id");
                                mOrder.add_time = data.optString("add_time");
                                mOrder.goods_amount = data.optString("goods_amount");
                                mOrder.order_status = data.optString("order_status");

                                // Only the info text is taken; without order_status_info the Order
                                // keeps its default OrderStatusInfo, with info null.
                                JSONObject orderInfo = data.optJSONObject("order_status_info");
                                if (orderInfo != null) {
                                    mOrder.info.info = orderInfo.optString("info");
                                }

                                Product mProduct;
                                // A product entry comes in one of two shapes. An entry with a
                                // "list" object has its values, keyed by arbitrary names,
                                // flattened into the order; an entry without one is read as a flat
                                // product. For example, list {"a":{...},"b":{...}} adds two
                                // products, while a flat entry adds one.
                                JSONArray products = data.optJSONArray("product");
                                if (products != null) {
                                    int count1 = products.length();
                                    Log.e(TAG, " product size1 : " + count1);
                                    for (int j = 0; j < count1; j++) {
                                        JSONObject subProduct = products.getJSONObject(j);
                                        JSONObject list = subProduct.optJSONObject("list");
                                        if (list != null) {
                                            Iterator<String> iterator = list.keys();
                                            while (iterator.hasNext()) {
                                                String key = iterator.next();
                                                JSONObject value = list.optJSONObject(key);
                                                Product subSubProduct = new Product();
                                                subSubProduct.product_name = value.optString("product_name");
                                                subSubProduct.price = value.optString("price");
                                                subSubProduct.product_count = value.optString("product_count");
                                                mOrder.products.add(subSubProduct);
                                            }
                                        } else {
                                            mProduct = new Product();
                                            mProduct.product_name = subProduct.optString("product_name");
                                            mProduct.price = subProduct.optString("price");
                                            mProduct.product_count = subProduct.optString("product_count");
                                            mOrder.products.add(mProduct);
                                        }
                                    }
                                } else {
                                    Log.e(TAG, " product == 0");
                                }

                                // jd_order_info is optional; without it jdInfo stays null, so
                                // readers must null-check it.
                                JSONObject jdOrderInfo = data.optJSONObject("jd_order_info");

                                if (jdOrderInfo != null) {
                                    JDInfo jdInfo = new JDInfo();
                                    jdInfo.id = jdOrderInfo.optString("jdOrderId");
                                    // parseDouble throws NumberFormatException when "orderPrice"
                                    // is missing (optString gives "") or not a number; the price
                                    // is then left unset.
                                    try {
                                        jdInfo.price = Util.getSimplePrice(Double.parseDouble(jdOrderInfo.optString("orderPrice")));
                                    } catch (NumberFormatException e) {
                                        Log.e(TAG, "invalid jd order price");
                                    }
                                    jdInfo.status_info = jdOrderInfo.optString("status_info");

                                    mOrder.jdInfo = jdInfo;
                                }
                                // Every element of data adds exactly one Order, even one with no
                                // products.
                                tmpOderList.add(mOrder);
                            }
                        }
                        oderlist.setOrderList(tmpOderList);
                    }
                }
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return oderlist;
    }

    /**
     * Stores the given list reference itself, so later changes to that list are seen here.
     */
    public void setOrderList(List<Order> list) {
        mOderList = list;
    }

    /**
     * Returns the live list, so changes made by the caller show up in toJSONObject.
     */
    public List<Order> getOrderList() {
        return mOderList;
    }
    /**
     * Holds the status text read from order_status_info; traces starts empty.
     */
    public static class OrderStatusInfo {
        public String info;
        List<Pair> traces = new ArrayList<Pair>();

    }
    /**
     * Mutable record filled field by field in parse. products starts empty and info is never null,
     * while jdInfo stays null unless the reply had jd_order_info.
     */
    public static class Order {
        public String order_id;
        public String add_time;
        public String goods_amount;
        public List<Product> products = new ArrayList<Product>();
        public OrderStatusInfo info = new OrderStatusInfo();
        public String order_status;
        public JDInfo jdInfo;

        /**
         * Writes order_id, add_time, goods_amount, the status text and order_status, plus a
         * "product" array. JSONObject.put with a null value removes the key, so unset fields are
         * left out rather than written as null.
         */
        public JSONObject toJSONObject()
        {
            JSONObject object = new JSONObject();
            try {
                object.put("order_id", order_id);
                object.put("add_time", add_time);
                object.put("goods_amount", goods_amount);
                object.put("orderStatusInfo", info.info);
                object.put("order_status", order_status);

                JSONObject jsonObject = new JSONObject();
                try {

                    // No products means no "product" key at all, not an empty array.
                    if (products.size() > 0) {
                        JSONArray jsonArray = new JSONArray();
                        for (Product product : products) {
                            // A null element is kept as a JSON null slot, so array positions match
                            // the list.
                            jsonArray.put(product == null ? null : product.toJSONObject());
                        }
                    object.put("product", jsonArray);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }
    public static class Product {
        public String product_name;
        public String price;
        public String product_count;

        /**
         * Writes the three string fields; as with Order, a null field leaves its key out.
         */
        public JSONObject toJSONObject()
        {
            JSONObject object = new JSONObject();
            try {
                object.put("product_name", product_name);
                object.put("price", price);
                object.put("product_count", product_count);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return object;
        }
    }

    /**
     * price holds the result of Util.getSimplePrice and stays null when orderPrice did not parse
     * as a number.
     */
    public static class JDInfo {
        public String id;
        public String price;
        public String status_info;
    }

    /**
     * Wraps the orders under "data"; with no orders it returns an empty object rather than an
     * empty array.
     */
    public JSONObject toJSONObject() {
        JSONObject object = new JSONObject();
        try {
            if (mOderList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                for (ListOrderResponse.Order oder : mOderList) {
                    jsonArray.put(oder == null ? null : oder.toJSONObject());
                }
                object.put("data", jsonArray);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
