/*
 * Builds the JSON body for a submit call to "/jd/submit_order" from a viewed order and a JD item
 * lookup, and sends no query parameters. getInput walks the order's products and keeps only those
 * whose goods id maps to an available item in jdResponse, writing a sku and count pair for each.
 * It then copies consignee, address and invoice fields from both responses. As a side effect,
 * getInput fills the public orderName field, which stays null until getInput has run.
 */
package com.xiaomi.mitv.shop2.request;

import android.util.Log;

import com.xiaomi.mitv.shop2.model.JDResponse;
import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;
import com.xiaomi.mitv.shop2.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JDSubmitRequest extends MyDuokanBaseRequest {

    private final ViewOrderResponse response;
    private final JDResponse jdResponse;
    private final String orderId;
    /**
     * Public so callers can read the display name after getInput has built the body; getInput
     * overwrites it on each call.
     */
    public String orderName;
    private int orderType;
    public JDSubmitRequest(ViewOrderResponse response, JDResponse jdResponse, String orderId,
            int orderType) {
        super(false, null);
        this.response = response;
        this.jdResponse = jdResponse;
        this.orderId = orderId;
        this.orderType = orderType;
    }

    @Override
    protected byte[] getInput() {
        try {
            JSONObject object = new JSONObject();

            JSONArray itemList = new JSONArray();
            List<ViewOrderResponse.Product> products = this.response.products;
            List<String> names = new ArrayList<String>();
            int totalCount = 0;
            // Products without a JD item, or whose item is not available, are left out of
            // itemList, names and totalCount alike. Example: A with count 2 and an available item,
            // and B with count 1 and no item, give one itemList entry with num 2, names [A] and
            // totalCount 2.
            for (ViewOrderResponse.Product p : products) {
                String pid = p.goods_id;
                JDResponse.JDItem item = jdResponse.findJDItem(pid);
                if(item != null && item.isAvailable())
                {
                    JSONObject aItem = new JSONObject();
                    aItem.put("sku", item.skuId);
                    aItem.put("num", p.product_count);
                    itemList.put(aItem);

                    names.add(p.product_name);
                    totalCount += p.product_count;
                }
            }

            // Built only from the kept products, so if none are kept it gets an empty list and a
            // count of 0.
            orderName = Util.generateProductName(names, totalCount);

            object.put("itemList", itemList);

            object.put("oid", orderId);

            object.put("cosignee", response.consignee);
            object.put("province", jdResponse.provinceId);
            object.put("city", jdResponse.cityId);
            object.put("country", jdResponse.countryId);
            // town is added only when townId parses to a number above 0; a null or non-numeric
            // townId throws here, and the catch below makes getInput return null.
            if(Integer.parseInt(jdResponse.townId) > 0)
            {
                object.put("town", jdResponse.townId);
            }
            object.put("addr", response.address);
            object.put("zip", response.zip);
            object.put("mobile", response.tel);

            // The compare ignores case and is called on the literal, so a null invoice_type takes
            // the else branch and gives 4.
            if("2".equalsIgnoreCase(response.invoice_type))
            {
                object.put("invoice_title", 5);
            }else
            {
                object.put("invoice_title", 4);
            }
            object.put("invoice_name", response.invoice_title);
            object.put("invoice_content", 1);
            object.put("orderType", orderType);

            Log.i("JDSubmitRequest", "JDSubmitRequest: " + object.toString());
            // Any exception while building the body is printed and getInput returns null instead
            // of bytes.
            return object.toString().getBytes("utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/submit_order";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        return params;
    }
}
