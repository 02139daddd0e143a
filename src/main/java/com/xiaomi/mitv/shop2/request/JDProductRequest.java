/*
 * Builds a JSON body for /jd/product2 from a delivery region and a list of order products, and
 * sends no parameters. getInput parses the region ids, which are stored as strings, into integers.
 * It adds phonenum and town only when present and lists each product as gid and num under
 * itemList. Any parse or JSON failure makes getInput return null.
 */
package com.xiaomi.mitv.shop2.request;

import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mitv.shop2.model.ViewOrderResponse;
import com.xiaomi.mitv.shop2.network.MyDuokanBaseRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class JDProductRequest extends MyDuokanBaseRequest {
    /**
     * These are values for addrType, which getInput writes exactly as given without checking it
     * against them.
     */
    public static final String ADDR_TYPE_JD = "jd";
    public static final String ADDR_TYPE_MI = "mi";

    private final String province;
    private final String city;
    private final String country;
    private final String town;
    private final String address;
    private String tel;
    private final List<ViewOrderResponse.Product> products;
    private final String addrType;


    public JDProductRequest(final List<ViewOrderResponse.Product> products, String province, String city, String country, String town, String address, String tel, String addrType) {
        super(false, null);

        this.products = products;
        this.province = province;
        this.city = city;
        this.country = country;
        this.town = town;
        this.address = address;
        this.tel = tel;
        this.addrType = addrType;
    }


    @Override
    protected byte[] getInput() {

        JSONObject object = new JSONObject();
        try {
            // province, city and country must be decimal integers: "1" becomes 1, while null or ""
            // throws NumberFormatException and the catch returns null.
            object.put("province", Integer.parseInt(province));
            object.put("city", Integer.parseInt(city));
            object.put("country", Integer.parseInt(country));
            object.put("addrType", addrType);
            // phonenum is omitted for a null or empty tel.
            if (!TextUtils.isEmpty(tel)) {
                object.put("phonenum", tel);
            }

            // Only null skips town; an empty string passes this check, fails to parse and yields a
            // null body.
            if (town != null) {
                object.put("town", Integer.parseInt(town));
            }

            object.put("address", address);
            JSONArray array = new JSONArray();

            for (ViewOrderResponse.Product product : products) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("gid", product.goods_id);
                itemObject.put("num", product.product_count);
                array.put(itemObject);
            }
            object.put("itemList", array);
            Log.i("JDProductRequestV2", "JDProductRequestV2: " + object.toString());
            return object.toString().getBytes("utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected String getPath() {
        return "/jd/product2";
    }

    @Override
    protected List<NameValuePair> getParameters() {
        List<NameValuePair> para = new ArrayList<>();
        return para;
    }
}
